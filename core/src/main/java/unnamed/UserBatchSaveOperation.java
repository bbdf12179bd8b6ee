/*
 * Saves a list of objects in one batch, first saving the current user when one exists with linked
 * auth data. saveUserThenObjects decides the path. The user reply is parsed and merged into the
 * user before saveAllObjects runs, and a failed user save is delivered as the error with the batch
 * skipped. saveAllObjects resolves every ACL, sends the batch, and pairs results with objects by
 * index. A length mismatch throws, error-free entries are merged into their objects, and any error
 * entry yields batch-failed. The callback never receives a value.
 */
package unnamed;

import com.teltavo.LASLog;
import com.teltavo.LASObject;
import com.teltavo.LASUser;
import com.teltavo.callback.LASCallback;
import com.teltavo.exception.LASException;
import com.teltavo.exception.LASExceptionHandler;
import com.android.volley.Response;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class UserBatchSaveOperation<T extends LASObject> extends BaseTask {
    private static final String TAG = UserBatchSaveOperation.class.getName();
    private List<T> objects;
    private AbstractCommand request;
    private LASCallback<T> callback;

    UserBatchSaveOperation(List<T> objects, AbstractCommand request, LASCallback<T> callback) {
        this.objects = objects;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void execute() {
        saveUserThenObjects();
    }

    private void resolveObjectACLs() {
        if (objects == null) {
            return;
        }
        for (LASObject object : objects) {
            object.resolveACL();
        }
    }

    private void saveAllObjects() {
        // ACLs are resolved only after any user save has finished, just before the batch is sent.
        resolveObjectACLs();
        this.executeBatch(request, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                handleSaveResults(response);
            }

            private void handleSaveResults(JSONArray response) {
                LASLog.debugLogger.debug(TAG, "finish batch operations");
                try {
                    int requestSize = objects.size();
                    int resultSize = response.length();

                    // The size is checked before any merge, so a mismatched response leaves every
                    // object unchanged.
                    if (resultSize != requestSize) {
                        throw LASExceptionHandler.batchResultSizeNotMatch();
                    }

                    boolean hasExceptionDuringSave = false;
                    for (int i = 0; i < resultSize; i++) {
                        T lasObject = objects.get(i);
                        // If an entry is not a JSON object, getJSONObject throws. Objects earlier
                        // in the list have already been merged by then, and the exception is
                        // rethrown below.
                        JSONObject subResponse = response.getJSONObject(i);

                        if (subResponse.has("error")) {
                            hasExceptionDuringSave = true;
                        }
                        else {
                            // Merging happens before the callback check, so objects are updated
                            // from the server even when no callback was given.
                            lasObject.mergeFromServer(subResponse);
                        }
                    }
                    if (callback == null) {
                        return;
                    }
                    // Example: of three results, one has "error". The other two objects are
                    // merged, and the callback still gets batchFailed.
                    if (hasExceptionDuringSave) {
                        callback.internalDone(null, LASExceptionHandler.batchFailed());
                    } else {
                        callback.internalDone(null, null);
                    }

                } catch (JSONException je) {
                    throw LASExceptionHandler.parseJsonError(je);
                }

            }
        }, callback);
    }


    private void saveUserThenObjects() {
        LASUser user = LASUser.getCurrentUser();
        // Same condition as in single-object saves: the user is saved first only if it exists and
        // has linked auth data.
        if (user != null && user.isAuthDataLinked()) {
            final UserRequest userRequest = new UserRequest(AbstractCommand.CommandType.SAVE, user);
            executeRequest(userRequest, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    handleUserResponse(response);
                }

                void handleUserResponse(JSONObject response) {
                    try {
                        userRequest.parseResponse(response);
                        user.mergeFromServer(userRequest.getResult());
                        saveAllObjects();
                    } catch (LASException e) {
                        // The user-save error is reported against the batch request, and
                        // saveAllObjects never runs.
                        deliver(callback, null, e, request);
                    }
                }

            }, callback);
        } else {
            saveAllObjects();
        }
    }

}
