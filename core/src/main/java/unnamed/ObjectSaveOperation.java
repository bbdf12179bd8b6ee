/*
 * Saves one object with a single request, sometimes after a save of the current user. The callback
 * receives null on success or the exception. execute picks the path. saveObject resolves the ACL
 * and sends the request. saveUserThenObject first saves the current user, merges the server's
 * reply into it, and only then calls saveObject. If the user save fails, that error is delivered
 * and the object is never sent.
 */
package unnamed;

import com.teltavo.LASObject;
import com.teltavo.LASUser;
import com.teltavo.callback.LASCallback;
import com.teltavo.exception.LASException;
import com.android.volley.Response;

import org.json.JSONObject;

/**
 * Saves a user (the change-password request's), first saving the current user when the saved user
 * is not session-authenticated and the current user has linked auth data.
 */
class ObjectSaveOperation<T extends LASObject> extends BaseTask {
    private LASObject object;
    private AbstractCommand request;
    private LASCallback<T> callback;

    ObjectSaveOperation(LASObject object, AbstractCommand request, LASCallback<T> callback) {
        this.object = object;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void execute() {
        // The cast requires the object to be a LASUser; any other LASObject fails here with
        // ClassCastException.
        if (((LASUser)object).isSessionAuthenticated()) {
            saveObject();
        } else {
            saveUserThenObject();
        }
    }

    private void resolveObjectACL() {
        if (object == null) return;
        object.resolveACL();
    }

    private void saveObject() {
        // The ACL is resolved just before sending. In the user-first path this happens after the
        // current user has been merged from the server.
        resolveObjectACL();
        executeRequest(request, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleSave(response);
            }

            void handleSave(JSONObject response) {
                try {
                    request.parseResponse(response);
                    // On success the callback gets a null value. The response is used only by
                    // parseResponse.
                    deliver(callback, null, null, request);
                } catch (LASException e) {
                    deliver(callback, null, e, request);
                }
            }

        }, callback);
    }

    private void saveUserThenObject(){
        final LASUser user = LASUser.getCurrentUser();
        // The user save runs only when there is a current user with linked auth data. Otherwise
        // the object is saved directly.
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
                        // The user must be merged before saveObject starts, so the object save
                        // begins from the user's updated server state.
                        user.mergeFromServer(userRequest.getResult());
                        saveObject();
                    } catch (LASException e) {
                        // The user-save error is delivered with the main request, not userRequest,
                        // and the object save is skipped.
                        deliver(callback, null, e, request);
                    }
                }

            }, callback);
        } else {
            saveObject();
        }
    }
}
