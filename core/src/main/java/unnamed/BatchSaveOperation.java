/*
 * Sends one batch save and checks the returned JSON array against the list of objects, pairing
 * each result with an object by its index. After executeBatch hands the array to the listener, the
 * number of results must equal the number of objects, or an exception is thrown. Each entry
 * without an "error" key marks its object dirty. If any entry has an error, the callback receives
 * a batch-failed exception; otherwise it receives null for both value and error.
 */
package unnamed;

import com.teltavo.LASObject;
import com.teltavo.callback.LASCallback;
import com.teltavo.exception.LASExceptionHandler;
import com.android.volley.Response;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BatchSaveOperation<T extends LASObject> extends BaseTask {
    private List<T> objects;
    private AbstractCommand request;
    private LASCallback<Integer> callback;

    BatchSaveOperation(List<T> objects, AbstractCommand request, LASCallback<Integer> callback) {
        this.objects = objects;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void execute() {
        this.executeBatch(request, new Response.Listener<JSONArray>() {
            public void handleResults(JSONArray results) {
                int resultSize = results.length();

                // The size check runs before the null-callback check, so a mismatch is thrown even
                // when no one is listening.
                if (resultSize != objects.size()) {
                    throw LASExceptionHandler.batchResultSizeNotMatch();
                }

                // Returning here also skips the loop, so without a callback no object is marked
                // dirty.
                if (callback == null) return;

                // check each result object
                boolean hasExceptionDuringSave = false;
                for (int i = 0; i < resultSize; i++) {
                    try {
                        JSONObject resultObj = results.getJSONObject(i);
                        if (resultObj.has("error"))
                            hasExceptionDuringSave = true;
                        else {
                            T lasObj = objects.get(i);
                            lasObj.markDirty(true);
                        }
                    } catch (JSONException ex) {
                        throw LASExceptionHandler.parseJsonError(ex);
                    }

                }
                if (hasExceptionDuringSave) {
                    // One failing entry is enough to report the whole batch as failed. The entries
                    // that succeeded have still been marked above.
                    callback.internalDone(null, LASExceptionHandler.batchFailed());
                } else {
                    callback.internalDone(null, null);
                }
            }

            @Override
            public void onResponse(JSONArray response) {
                handleResults(response);
            }
        }, callback);
    }
}
