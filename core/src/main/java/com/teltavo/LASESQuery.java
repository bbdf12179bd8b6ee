package com.teltavo;

import android.text.TextUtils;

import com.teltavo.utils.LASUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the class names, a JSON or builder query, order, limit and skip.
 */
public class LASESQuery<T extends LASObject> {
    private Set<String> classNames = new HashSet<>();
    private JSONObject queryBody;
    private AbstractESQueryBuilder query;
    private String order;
    private int limit;
    private int skip;
    private JSONObject cachedResponse;


    public LASESQuery(Class<T> clazz) {
        this(LASObject.lookupClassName(clazz));
    }

    public LASESQuery(String className) {
        classNames.add(className);
        // -1 means no size is sent. setLimit cannot restore this value, but setLimit(0) is also
        // omitted.
        this.limit = -1;
        this.skip = 0;
        this.queryBody = null;
        this.query = null;
    }

    public static <T extends LASObject> LASESQuery<T> getQuery(Class<T> subclass) {
        return new LASESQuery<T>(subclass);
    }

    public static <T extends LASObject> LASESQuery<T> getQuery(String className) {
        return new LASESQuery<T>(className);
    }

    public void addClass(String className) {
        classNames.add(className);
    }

    /**
     * Returns the object json for query
     * body: size and from when positive, order and query when set
     *
     * @return The object json for query
     * @throws JSONException
     */
    public JSONObject toJson() throws JSONException {
        JSONObject root = new JSONObject();
        // Only positive values are written. Example: setLimit(20) and setSkip(40) give size 20 and
        // from 40.
        if (limit > 0) {
            root.put("size", limit);
        }
        if (skip > 0) {
            root.put("from", skip);
        }
        if (!TextUtils.isEmpty(order)) {
            root.put("order", order);
        }
        if (queryBody != null) {
            root.put("query", queryBody);
        }
        // setQueryBody and setQuery clear each other, so at most one of them supplies "query".
        if (query != null) {
            root.put("query", query.toJson());
        }
        return root;
    }

    /**
     * bool whether has query
     *
     * @return true or false
     */
    public boolean hasQuery() {
        boolean hasQuery = false;
        if (queryBody != null) {
            hasQuery = true;
        }
        if (query != null) {
            hasQuery = true;
        }
        return hasQuery;
    }

    public void fromJson(JSONObject json) {

    }

    public void setQueryBody(JSONObject queryBody) {
        this.queryBody = queryBody;
        this.query = null;
    }

    public void setQuery(AbstractESQueryBuilder builder) {
        this.query = builder;
        this.queryBody = null;
    }

    /**
     * Keeps the last search response; null clears it.
     */
    public void setCachedResponse(JSONObject response) {
        this.cachedResponse = response;
    }

    /**
     * Sort the results in ascending order with the given key.
     *
     * @param key The key to order by.
     * @return The same query, for easy chaining.
     */
    public LASESQuery<T> addAscendingOrder(String key) {
        // order is a list of keys joined by the comma separator. A "-" prefix marks a descending
        // key. Example: ascending a, then descending b, gives a, -b.
        if (TextUtils.isEmpty(order)) {
            order = key;
        } else {
            order += LASUtils.Separator.COMMA.value() + key;
        }

        return this;
    }

    /**
     * Sort the results in descending order with the given key.
     *
     * @param key The key to order by.
     * @return The same query, for easy chaining.
     */
    public LASESQuery<T> addDescendingOrder(String key) {
        if (TextUtils.isEmpty(order)) {
            order = "-" + key;
        } else {
            order += LASUtils.Separator.COMMA.value() + "-" + key;
        }
        return this;
    }

    /**
     * Sort the results in ascending order with the given key.
     *
     * @param key The key to order by.
     * @return The same query, for easy chaining.
     */
    public LASESQuery<T> orderByAscending(String key) {
        // The orderBy methods replace any earlier order; the add methods append to it.
        order = key;
        return this;
    }

    /**
     * Sort the results in descending order with the given key.
     *
     * @param key The key to order by.
     * @return The same query, for easy chaining.
     */
    public LASESQuery<T> orderByDescending(String key) {
        order = "-" + key;
        return this;
    }


    public Set<String> getClassNames() {
        // Read-only view; addClass is the only way to add names.
        return Collections.unmodifiableSet(classNames);
    }

    /**
     * Returns the class names of the query joined by commas, or null when there are none.
     */
    public String joinClassNames() {
        // Backed by a HashSet, so the order of names in the result is not fixed.
        if (classNames.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String clz : classNames) {
            if (!first) {
                sb.append(",");
            } else {
                first = false;
            }
            sb.append(clz);
        }
        return sb.toString();
    }

    /**
     * Sets the maximum number of results to return, from 0 to 200.
     *
     * @param newLimit The new limit.
     * @return The same query, for easy chaining.
     */
    public LASESQuery<T> setLimit(int newLimit) {
        // 0 and 200 are both accepted.
        if (newLimit < 0 || newLimit > 200) {
            throw new IllegalArgumentException("limit is out of range.");
        }
        limit = newLimit;
        return this;
    }


    /**
     * Returns the current limit.
     *
     * @return The current limit.
     */
    public int getLimit() {
        return limit;
    }

    /**
     * Sets the number of results to skip before returning. This is useful for pagination.
     * Default is zero.
     *
     * @param newSkip The new skip value.
     * @return The same query, for easy chaining.
     */
    public LASESQuery<T> setSkip(int newSkip) {
        // No range check here. Negative values are simply not written by toJson.
        skip = newSkip;
        return this;
    }

    /**
     * Returns the number of results skipped before returning.
     *
     * @return The skip.
     */
    public int getSkip() {
        return skip;
    }

    /**
     * The operator in a compound query.
     */
    public enum Operator {
        OR,
        AND
    }
}
