/*
 * Runs a query against a cached JSON result stored on the query, the network, or both, in the
 * order its cache policy picks, and hands the parsed objects to a callback. Both sources feed
 * parseResults, which turns a "results" array into query-class objects and also adds them to the
 * query's relation when one is set. The query's cached result is the shared state: network
 * successes write the raw response there, and reading the cache takes the stored string off the
 * query. Each path ends in callback.internalDone, in deliver or deliverError, or in a thrown JSON
 * parse error.
 */
package unnamed;

import com.teltavo.LASLog;
import com.teltavo.LASObject;
import com.teltavo.LASQuery;
import com.teltavo.callback.FindCallback;
import com.teltavo.callback.LASCallback;
import com.teltavo.exception.LASException;
import com.teltavo.exception.LASExceptionHandler;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The task keeps no result of its own; every outcome goes to the callback given to the constructor
 * or to a wrapper callback built in execute.
 */
class CacheFindTask<T extends LASObject> extends BaseTask {

    private static final String tag = CacheFindTask.class.getName();

    private LASQuery<T> query;
    private AbstractCommand request;
    private LASCallback<List<T>> callback;

    CacheFindTask(LASQuery<T> query, AbstractCommand request, LASCallback<List<T>> callback) {
        this.query = query;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void execute() {
        // Runs before the policy switch, so whichever source is read sees a query that has already
        // been prepared.
        query.prepareFind();

        switch (query.getCachePolicy()) {
            case CACHE_ONLY:
                // With no cached string the callback still fires, with a null list and a null
                // error.
                findFromCache(query, callback, true);
                break;
            case CACHE_ELSE_NETWORK:
                // A cached list with at least one entry ends the lookup; a null list, an empty
                // list or an error falls through to one network request.
                findFromCache(query, new FindCallback<T>() {
                    @Override
                    public void done(List<T> result, LASException e) {
                        if (e == null && result != null && result.size() > 0) {
                            callback.internalDone(result, null);
                        } else {
                            findFromNetwork(query, callback, request, true);
                        }
                    }
                }, false);
                break;
            case CACHE_THEN_NETWORK:
                // The callback can fire twice here: first with the cached list, or null when
                // nothing is cached, then with the network outcome.
                findFromCache(query, callback, false);
                findFromNetwork(query, callback, request, true);
                break;
            case NETWORK_ELSE_CACHE:
                // clearCache is false, so a failed request keeps the cached result that the error
                // branch below then reads.
                findFromNetwork(query, new FindCallback<T>() {
                    @Override
                    public void done(List<T> result, LASException e) {
                        // The network answer is delivered (and stays cached); after an error the
                        // cached result is read instead.
                        if (e == null) {
                            callback.internalDone(result, null);
                        } else {
                            findFromCache(query, callback, true);
                        }
                    }
                }, request, false);
                break;
            case NETWORK_ONLY:
            // Treated exactly like NETWORK_ONLY: one network request that clears the cache if it
            // fails.
            case IGNORE_CACHE:
                findFromNetwork(query, callback, request, true);
                break;
            // Any other policy sends no request and never invokes the callback.
            default:
                break;
        }
    }

    /**
     * Returns null only for a null array; an array with no entries gives an empty list. A
     * malformed entry throws JSONException to the caller.
     */
    private List<T> parseResults(LASQuery<T> query, JSONArray resultArray) throws JSONException {
        if (resultArray == null) {
            LASLog.debugLogger.debug(tag, "no result found in response");
            return null;
        }
        List<T> result = new ArrayList<>();
        int size = resultArray.length();
        // When the query selects particular keys, replaceFromJSON is told the JSON is partial;
        // with no selection, or an empty one, it is told all keys are present.
        boolean allKeys = true;
        if (query.getSelectedKeys() != null && query.getSelectedKeys().size() > 0) {
            allKeys = false;
        }
        for (int i = 0; i < size; i++) {
            JSONObject resultObj = resultArray.getJSONObject(i);
            // optString yields an empty string when the entry has no "objectId", so such an entry
            // still becomes an object.
            T object = LASObject.createWithoutData(query.getClassName(),
                    resultObj.optString("objectId"));
            object.setDataAvailable(false);
            object.replaceFromJSON(resultObj, allKeys);
            result.add(object);

            // Read on every iteration, so each parsed object is added to the relation in array
            // order.
            LASQuery.RelationInfo relationInfo = query.getRelationInfo();
            if (relationInfo != null) {
                relationInfo.getRelation().add(object);
            }
        }
        return result;
    }

    /**
     * clearCache forces the stored result to be cleared; a stored string is cleared whether or not
     * the flag is set, so a cached answer can be read only once.
     */
    private void findFromCache(LASQuery<T> query, LASCallback<List<T>> callback,
                               boolean clearCache) {
        String json = query.getCachedResult();

        if (clearCache || json != null) {
            query.setCachedResult(null);
        }
        if (json == null) {
            callback.internalDone(null, null);
            return;
        }
        // The stored string must be a JSON object with a "results" array; getJSONArray throws when
        // that key is missing.
        try {
            JSONObject cacheJson = new JSONObject(json);
            JSONArray dataArray = cacheJson.getJSONArray("results");
            List<T> result = parseResults(query, dataArray);
            callback.internalDone(result, null);
        } catch (JSONException e) {
            // The parse error is thrown to the caller of findFromCache instead of reaching the
            // callback.
            throw LASExceptionHandler.parseJsonError(e);
        }
    }

    private void findFromNetwork(final LASQuery<T> query, final LASCallback<List<T>> callback,
                                 final AbstractCommand request, final boolean clearCache) {

        sendRequest(request, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Notifies the query before parsing, so it runs even when the response is then
                // rejected.
                query.onResponseReceived();
                try {
                    request.parseResponse(response);
                } catch (LASException e) {
                    // Only callers that pass clearCache drop the old cached result on a rejected
                    // response; the NETWORK_ELSE_CACHE path keeps it for its fallback.
                    if (clearCache) {
                        query.setCachedResult(null);
                    }
                    deliver(callback, null, e, CacheFindTask.this.request);
                    return;
                }

                // The raw response is cached before the callback check, so a call with no callback
                // still refreshes the cache.
                query.setCachedResult(response);
                if (callback == null) {
                    return;
                }

                try {
                    // Results come from request.getResult(), as filled in by parseResponse, not
                    // from the raw response object.
                    JSONArray dataArray = request.getResult().optJSONArray("results");
                    if (dataArray == null || dataArray.length() == 0) {
                        throw LASExceptionHandler.notFound();
                    }
                    List<T> result = parseResults(query, dataArray);
                    // Runs only after a parse that succeeded and before the callback, so it never
                    // follows a not-found or malformed answer.
                    query.onResultsParsed();
                    callback.internalDone(result, null);
                } catch (JSONException e) {
                    // A malformed result reaches the callback as an error
                    deliver(callback, null, new LASException(e), CacheFindTask.this.request);
                } catch (LASException e) {
                    deliver(callback, null, e, CacheFindTask.this.request);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a transport failure the cache is dropped only when clearCache is set, which
                // is what allows the NETWORK_ELSE_CACHE fallback to still find it.
                if (clearCache) {
                    query.setCachedResult(null);
                }
                deliverError(callback, error);
            }
        });
    }

}
