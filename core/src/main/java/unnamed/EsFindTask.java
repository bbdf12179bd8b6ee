/*
 * Runs a search request over the network only and turns each entry of the response's "hits" array
 * into an object built from its "doc" member. parseHits does the conversion, while findFromNetwork
 * stores the raw response on the query as its cached response and reports the list, or a
 * not-found, parse or transport error, to the callback. Nothing is ever read back from that cache.
 */
package unnamed;

import com.teltavo.LASESQuery;
import com.teltavo.LASLog;
import com.teltavo.LASObject;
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

class EsFindTask<T extends LASObject> extends BaseTask {

    private static final String tag = EsFindTask.class.getName();

    private LASESQuery<T> query;
    private AbstractCommand request;
    private LASCallback<List<T>> callback;

    EsFindTask(LASESQuery<T> query, AbstractCommand request, LASCallback<List<T>> callback) {
        this.query = query;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void execute() {
        // clearCache is always true here, so any failed request drops the query's previous cached
        // response.
        findFromNetwork(query, callback, request, true);
    }

    /**
     * Unlike a plain find, every document is applied as complete (true) because the search query
     * has no key selection.
     */
    private List<T> parseHits(LASESQuery<T> query, JSONArray resultArray) throws JSONException {
        if (resultArray == null) {
            LASLog.debugLogger.debug(tag, "no result found in response");
            return null;
        }
        List<T> result = new ArrayList<>();
        int size = resultArray.length();
        for (int i = 0; i < size; i++) {
            JSONObject hit = resultArray.getJSONObject(i);
            // The class name comes from joinClassNames, so all hits get the same name whatever
            // class each document came from.
            T object = LASObject.createWithoutData(query.joinClassNames(),
                    hit.getJSONObject("doc").optString("objectId"));
            object.setDataAvailable(false);
            object.replaceFromJSON(hit.getJSONObject("doc"), true);
            result.add(object);
        }
        return result;
    }

    private void findFromNetwork(final LASESQuery<T> query, final LASCallback<List<T>> callback,
                                 final AbstractCommand request, final boolean clearCache) {

        sendRequest(request, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    request.parseResponse(response);
                } catch (LASException e) {
                    if (clearCache) {
                        query.setCachedResponse(null);
                    }
                    deliver(callback, null, e, EsFindTask.this.request);
                    return;
                }

                // Stored before the callback check, so a successful response is cached even when
                // there is no callback.
                query.setCachedResponse(response);
                if (callback == null) {
                    return;
                }

                try {
                    JSONArray dataArray = request.getResult().optJSONArray("hits");
                    // A missing or empty "hits" array is reported as not found, not as an empty
                    // list.
                    if (dataArray == null || dataArray.length() == 0) {
                        throw LASExceptionHandler.notFound();
                    }
                    List<T> result = parseHits(query, dataArray);
                    callback.internalDone(result, null);
                } catch (JSONException e) {
                    // A malformed result reaches the callback as an error
                    deliver(callback, null, new LASException(e), EsFindTask.this.request);
                } catch (LASException e) {
                    deliver(EsFindTask.this.callback, null, e, EsFindTask.this.request);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (clearCache) {
                    query.setCachedResponse(null);
                }
                deliverError(EsFindTask.this.callback, error);
            }
        });
    }
}
