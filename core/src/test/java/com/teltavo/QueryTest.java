package com.teltavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.teltavo.LASQuery.CachePolicy;
import com.teltavo.callback.CountCallback;
import com.teltavo.callback.FindCallback;
import com.teltavo.exception.LASException;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** J4 queries with each cache policy, J5 search. */
public class QueryTest extends SdkTestBase {

    private String put(String className, String key, Object value) {
        Map<String, Object> fields = new HashMap<>();
        fields.put(key, value);
        return server.putObject(className, fields);
    }

    /** Every callback a find delivers: a list, null (a cache miss) or an error. */
    private static List<Object> find(LASQuery<LASObject> q, int calls) {
        final List<Object> got = Collections.synchronizedList(new ArrayList<>());
        LASQueryManager.findAllInBackground(q, new FindCallback<LASObject>() {
            @Override
            public void done(List<LASObject> results, LASException e) {
                got.add(e != null ? e : results);
            }
        });
        // Returns as soon as the requested number of callbacks has arrived. Any later callback is
        // still appended to the returned list.
        waitFor(() -> got.size() >= calls);
        return got;
    }

    private static int count(LASQuery<LASObject> q) {
        final Result<Integer> r = new Result<>();
        LASQueryManager.countInBackground(q, new CountCallback() {
            @Override
            public void done(int count, LASException e) {
                r.set(count, e);
            }
        });
        // get() fails the test on an error, so only a successful count reaches the caller.
        return r.get();
    }

    /**
     * A cache miss arrives as null, which this method does not handle and which ends in a
     * NullPointerException. For that reason, misses are checked with assertNull instead.
     */
    private static int size(Object found) {
        if (found instanceof LASException) {
            throw new AssertionError("find failed", (LASException) found);
        }
        return ((List<?>) found).size();
    }

    /**
     * Each call builds a new query with the same class and constraint. The cache-policy test
     * relies on these separate queries sharing one cache entry.
     */
    private static LASQuery<LASObject> tagged(CachePolicy policy) {
        return LASQuery.<LASObject>getQuery("Cached").whereContainedIn("tag", Arrays.asList("x"))
                .setCachePolicy(policy);
    }

    @Test
    public void findAndCount() {
        put("Fruit", "color", "red");
        put("Fruit", "color", "blue");
        put("Fruit", "color", "green");
        LASQuery<LASObject> q = LASQuery.<LASObject>getQuery("Fruit")
                .whereContainedIn("color", Arrays.asList("red", "green"));
        // Two of the three fruits match, and the count for the same query must agree.
        assertEquals(2, size(find(q, 1).get(0)));
        assertEquals(2, (int) count(q));
        List<LASObject> again = (List<LASObject>) find(q, 1).get(0);
        // The results are expected in the order the objects were stored: red before green.
        assertEquals(Arrays.asList("red", "green"),
                Arrays.asList(again.get(0).getString("color"), again.get(1).getString("color")));
        Object none = find(LASQuery.<LASObject>getQuery("Fruit")
                .whereContainedIn("color", Arrays.asList("pink")), 1).get(0);
        // A query that matches nothing is expected to call back with error code 101 rather than
        // with an empty list.
        assertEquals(101, ((LASException) none).getCode());
    }

    @Test
    public void cachePolicies() {
        put("Cached", "tag", "x");
        // IGNORE_CACHE fetches from the network without filling the cache, so the next CACHE_ONLY
        // read misses.
        assertEquals(1, size(find(tagged(CachePolicy.IGNORE_CACHE), 1).get(0)));
        assertNull(find(tagged(CachePolicy.CACHE_ONLY), 1).get(0));

        // NETWORK_ONLY caches its single result. After a second object is stored, CACHE_ONLY still
        // returns the cached 1. A second CACHE_ONLY read is then expected to miss, so the entry is
        // not kept once it has been read.
        assertEquals(1, size(find(tagged(CachePolicy.NETWORK_ONLY), 1).get(0)));
        put("Cached", "tag", "x");
        assertEquals(1, size(find(tagged(CachePolicy.CACHE_ONLY), 1).get(0)));
        assertNull(find(tagged(CachePolicy.CACHE_ONLY), 1).get(0));

        // The cache is empty again, so CACHE_ELSE_NETWORK goes to the server, gets 2 and caches
        // them. After a third object is stored, it answers 2 from the cache without asking the
        // server.
        assertEquals(2, size(find(tagged(CachePolicy.CACHE_ELSE_NETWORK), 1).get(0)));
        put("Cached", "tag", "x");
        assertEquals(2, size(find(tagged(CachePolicy.CACHE_ELSE_NETWORK), 1).get(0)));

        // CACHE_THEN_NETWORK calls back twice: first from the cache, which is empty here because
        // the previous read used it up, then from the network with all 3.
        List<Object> twice = find(tagged(CachePolicy.CACHE_THEN_NETWORK), 2);
        assertNull(twice.get(0));
        assertEquals(3, size(twice.get(1)));

        put("Cached", "tag", "x");
        // NETWORK_ELSE_CACHE returns the server's 4 and caches them. Once the server is stopped,
        // it falls back to those cached 4.
        assertEquals(4, size(find(tagged(CachePolicy.NETWORK_ELSE_CACHE), 1).get(0)));
        server.stop();
        assertEquals(4, size(find(tagged(CachePolicy.NETWORK_ELSE_CACHE), 1).get(0)));
    }

    @Test
    public void searchFindAndCount() {
        put("Doc", "title", "Red apple");
        put("Doc", "title", "green apple");
        put("Doc", "title", "red car");
        LASESQuery<LASObject> q = LASESQuery.getQuery("Doc");
        // Matches titles containing "red". The matches include "Red apple", so the search ignores
        // case.
        q.setQuery(new ESQueryStringQueryBuilder("red").defaultField("title"));
        final Result<List<LASObject>> found = new Result<>();
        LASESQueryManager.findAllInBackground(q, new FindCallback<LASObject>() {
            @Override
            public void done(List<LASObject> results, LASException e) {
                found.set(results, e);
            }
        });
        // Of the two hits, "red car" must be the second.
        assertEquals("red car", found.get().get(1).getString("title"));
        assertEquals(2, found.get().size());
        final Result<Integer> count = new Result<>();
        LASESQueryManager.countInBackground(q, new CountCallback() {
            @Override
            public void done(int n, LASException e) {
                count.set(n, e);
            }
        });
        assertEquals(2, (int) count.get());
    }

    @Test
    public void searchOrderByKeysInTurn() {
        String[][] docs = {{"x", "1"}, {"b", "2"}, {"y", "3"}, {"a", "2"}};
        for (String[] doc : docs) {
            Map<String, Object> fields = new HashMap<>();
            fields.put("name", doc[0]);
            fields.put("score", Integer.parseInt(doc[1]));
            server.putObject("Ranked", fields);
        }
        // Sorts by descending score, with ties broken by ascending name: y (3), then a and b (both
        // 2), then x (1).
        LASESQuery<LASObject> q = LASESQuery.<LASObject>getQuery("Ranked")
                .orderByDescending("score").addAscendingOrder("name");
        final Result<List<LASObject>> found = new Result<>();
        LASESQueryManager.findAllInBackground(q, new FindCallback<LASObject>() {
            @Override
            public void done(List<LASObject> results, LASException e) {
                found.set(results, e);
            }
        });
        List<String> names = new ArrayList<>();
        for (LASObject o : found.get()) {
            names.add(o.getString("name"));
        }
        assertEquals(Arrays.asList("y", "a", "b", "x"), names);
    }

    /** A result that is not an object reaches the find's callback as an error, in both APIs. */
    @Test
    public void malformedResultsReachTheCallback() throws Exception {
        // This stub answers every request with status 200 and a body whose results and hits hold
        // the number 1 instead of objects.
        HttpServer broken = answering(200, "{\"total\":1,\"results\":[1],\"hits\":[1]}");
        pointAt("http://127.0.0.1:" + broken.getAddress().getPort() + "/2.0");
        try {
            assertTrue(find(LASQuery.<LASObject>getQuery("Fruit"), 1).get(0) instanceof LASException);
            final Result<List<LASObject>> found = new Result<>();
            LASESQueryManager.findAllInBackground(LASESQuery.<LASObject>getQuery("Doc"), new FindCallback<LASObject>() {
                @Override
                public void done(List<LASObject> results, LASException e) {
                    found.set(results, e);
                }
            });
            // error() fails unless the search callback received an error.
            found.error();
        } finally {
            pointAt(baseUrl);
            broken.stop(0);
        }
    }
}
