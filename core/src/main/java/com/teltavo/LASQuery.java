/*
 * A query collects constraints in the where map and an optional limit, and toJson turns them into
 * the request body. The find path calls prepareFind first, which fixes cacheEntry from that body,
 * the class name and the session token. getCachedResult and setCachedResult then read and write
 * the stored response under that entry, so they need prepareFind before them. The response hooks,
 * selected keys and relation info are fixed no-ops or nulls here.
 */
package com.teltavo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DiskCache;
import unnamed.ObjectEncoder;
import unnamed.ObjectJsonEncoder;
import unnamed.SaveOptions;

/**
 * A query on one class: its where constraints, limit and cache policy. Found results are cached
 * on disk, keyed by class, request and the current session token, so a later query asking the
 * same can read them.
 */
public class LASQuery<T extends LASObject> {

    /**
     * Where a find reads its results from. NETWORK_ONLY stores what the network answers;
     * IGNORE_CACHE neither reads nor stores.
     */
    public enum CachePolicy {
        IGNORE_CACHE,
        CACHE_ONLY,
        NETWORK_ONLY,
        CACHE_ELSE_NETWORK,
        NETWORK_ELSE_CACHE,
        CACHE_THEN_NETWORK
    }

    /**
     * One operator and its operand on a key, e.g. {"$in":[...]}.
     */
    public static class QueryCondition {
        private final String operator;
        /**
         * Any value ObjectJsonEncoder can encode; whereContainedIn passes a new ArrayList copy, so
         * later changes to the caller's collection do not reach the query.
         */
        private final Object value;

        QueryCondition(String operator, Object value) {
            this.operator = operator;
            this.value = value;
        }

        public Object encode(ObjectEncoder encoder) throws JSONException {
            JSONObject json = new JSONObject();
            // The operand goes through the same encoder as the rest of the where map.
            json.put(operator, ObjectJsonEncoder.encodeValue(value, encoder));
            return json;
        }
    }

    /**
     * The relation a relation query reads; each object found is added to it.
     */
    public static class RelationInfo {
        private LASRelation<LASObject> relation;

        public LASRelation<LASObject> getRelation() {
            return relation;
        }
    }

    private static final String CACHE_DIRECTORY = "QueryCache";

    private final String className;
    /**
     * Maps key to condition; a second constraint on the same key replaces the first.
     */
    private final Map<String, Object> where = new HashMap<String, Object>();
    private int limit = -1;
    private CachePolicy cachePolicy = CachePolicy.IGNORE_CACHE;
    /**
     * Null until prepareFind; both cache methods use it as their key.
     */
    private ILASCache.Entry cacheEntry;

    LASQuery(String className) {
        this.className = className;
    }

    public static <T extends LASObject> LASQuery<T> getQuery(Class<T> subclass) {
        return new LASQuery<T>(LASObject.lookupClassName(subclass));
    }

    public static <T extends LASObject> LASQuery<T> getQuery(String className) {
        return new LASQuery<T>(className);
    }

    public String getClassName() {
        return className;
    }

    /**
     * Matches objects whose value for the key is one of the values (for an array field: holds
     * one of them).
     */
    public LASQuery<T> whereContainedIn(String key, Collection<?> values) {
        where.put(key, new QueryCondition("$in", new ArrayList<Object>(values)));
        return this;
    }

    public Map<String, Object> getWhereConstraints() {
        // The live map, not a copy: changes made through it change the query.
        return where;
    }

    /**
     * -1 (the default) sends no limit, so every match comes back.
     */
    public int getLimit() {
        return limit;
    }

    public LASQuery<T> setLimit(int newLimit) {
        // Not checked: toJson sends no limit for any negative value and sends "limit":0 for 0.
        limit = newLimit;
        return this;
    }

    public CachePolicy getCachePolicy() {
        return cachePolicy;
    }

    public LASQuery<T> setCachePolicy(CachePolicy policy) {
        cachePolicy = policy;
        return this;
    }

    /**
     * The request body: "where" when there are constraints, "limit" when one is set.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        if (!where.isEmpty()) {
            // With no constraints and a limit of 10, the body is {"limit":10}; with neither, it is
            // {}.
            json.put("where", ObjectJsonEncoder.encodeValue(where, SaveOptions.defaults()));
        }
        if (limit >= 0) {
            json.put("limit", limit);
        }
        return json;
    }

    /**
     * Fixes the cache key from the query as it is when the find starts.
     */
    public void prepareFind() {
        // Keyed on who asks too, so one user's results never come from the cache to another.
        String token = LASUser.getCurrentSessionToken();
        try {
            // The entry's key parts are "query", "2.0", the request body and a class part, which
            // is the class name alone, or the class name, a space and the token when there is a
            // session token.
            cacheEntry = ILASCache.Entry.createEntry("query", "2.0", toJson().toString(),
                    token == null ? className : className + " " + token);
        } catch (JSONException e) {
            // Rethrown unchecked, so prepareFind declares no exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * No keys are selected, so every object found is complete.
     */
    public Collection<String> getSelectedKeys() {
        return null;
    }

    /**
     * Null: this query does not read a relation.
     */
    public RelationInfo getRelationInfo() {
        return null;
    }

    /**
     * The text of the stored response for this query, or null. Stored responses do not expire.
     */
    public String getCachedResult() {
        // Needs prepareFind first, since cacheEntry is the lookup key.
        return cache().getEntry(cacheEntry, Long.MAX_VALUE).mData;
    }

    /**
     * Stores the response for this query; null removes it. Under IGNORE_CACHE nothing changes.
     */
    public void setCachedResult(JSONObject response) {
        // Checked first, so an IGNORE_CACHE query neither stores nor removes an entry stored under
        // another policy.
        if (cachePolicy == CachePolicy.IGNORE_CACHE) {
            return;
        }
        if (response == null) {
            cache().remove(cacheEntry);
        } else {
            // The response text is kept on the entry itself, which is then put under its key.
            cacheEntry.mData = response.toString();
            cache().put(cacheEntry);
        }
    }

    /**
     * Called when the network answer arrives, before it is parsed; nothing to do.
     */
    public void onResponseReceived() {
    }

    /**
     * Called after the network answer was parsed, before the callback; nothing to do.
     */
    public void onResultsParsed() {
    }

    /**
     * Opened on each use: it makes its directory again if the caches were cleared meanwhile.
     */
    private static DiskCache cache() {
        // Each call builds a new DiskCache on the same directory; no instance is kept between
        // calls.
        return new DiskCache(LASConfig.getCacheFileHandle(CACHE_DIRECTORY), 2 * 1024 * 1024, 500);
    }
}
