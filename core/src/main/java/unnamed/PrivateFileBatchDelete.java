/*
 * Deletes several private files in one request and updates the local files from the server's
 * report. The response must contain "is_all_deleted". If it is true, every file in the list is
 * marked deleted and the callback gets success. Otherwise "deleted_paths" lists the remote paths
 * that were removed. Each file whose absolute remote path equals one of them is marked deleted,
 * and the callback gets a batch-failed exception even when some files went.
 */
package unnamed;

import com.teltavo.LASPrivateFile;
import com.teltavo.callback.LASCallback;
import com.teltavo.exception.LASException;
import com.teltavo.exception.LASExceptionHandler;
import com.android.volley.Response;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PrivateFileBatchDelete extends BaseTask {
    private AbstractCommand request;
    private LASCallback<Integer> callback;
    private List<LASPrivateFile> files;

    PrivateFileBatchDelete(List<LASPrivateFile> files, AbstractCommand request, LASCallback<Integer> callback) {
        this.request = request;
        this.callback = callback;
        this.files = files;
    }

    @Override
    public void execute() {
        executeRequest(request,new Response.Listener<JSONObject>() {
            public void handleDeleteResult(JSONObject data) {
                try {
                    request.parseResponse(data);
                    // A missing flag is treated as an unknown error, not as a partial failure, so
                    // no file is marked.
                    if (!data.has("is_all_deleted")) {
                        throw LASExceptionHandler.unKnownError();
                    }
                    boolean allDeleted = data.getBoolean("is_all_deleted");
                    if (allDeleted) {
                        for (LASPrivateFile file:files) {
                            // Each file gets its own empty JSONObject, because the response
                            // carries no per-file data in this case.
                            file.markDeleted(new JSONObject());
                        }
                        deliver(callback, null, null, request);
                        return;
                    }

                    // getJSONArray throws JSONException if "deleted_paths" is absent. That
                    // exception is rethrown by the last catch instead of being delivered.
                    JSONArray deletedPaths = data.getJSONArray("deleted_paths");
                    int pathSize = deletedPaths.length();
                    for (int i = 0; i < pathSize; i++) {
                        // Non-string entries in the array are skipped without error.
                        Object path = deletedPaths.get(i);

                        // mark every file whose remote path was reported as deleted
                        if (path instanceof String) {
                            int size = files.size();
                            // Every path is compared with every file. Two files with the same
                            // remote path are both marked, and a path that matches no file is
                            // ignored.
                            for (int j = 0; j < size; j++) {
                                if (path.equals(files.get(j).getAbsoluteRemotePath())) {
                                    files.get(j).markDeleted(new JSONObject());
                                }
                            }
                        }
                    }
                    // Example: three files where only two paths come back. Those two are marked
                    // deleted, the third is untouched, and the callback still gets batchFailed.
                    deliver(callback, null, LASExceptionHandler.batchFailed(), request);
                } catch (LASException e) {
                    deliver(callback, null, e, request);
                } catch (JSONException je) {
                    // JSON errors are thrown out of the listener rather than passed to deliver, so
                    // the callback is not called for them.
                    throw LASExceptionHandler.parseJsonError(je);
                }
            }

            @Override
            public void onResponse(JSONObject response) {
                handleDeleteResult(response);
            }
        }, callback);
    }
}
