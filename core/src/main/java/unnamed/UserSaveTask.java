/*
 * Saves an object through a request, first saving the current user when that user has linked auth
 * data, unless the object is a session-authenticated user. saveUserThenObject sends the user save
 * and chains into saveObject only after it succeeds; saveObject resolves the object's ACL, sends
 * the request and merges the server result into the object. The callback always receives a null
 * value, with an error when either request fails.
 */
package unnamed;

import com.teltavo.LASObject;
import com.teltavo.LASUser;
import com.teltavo.callback.LASCallback;
import com.teltavo.exception.LASException;
import com.android.volley.Response;

import org.json.JSONObject;

class UserSaveTask<T extends LASObject> extends BaseTask {

    private LASObject object;
    private AbstractCommand request;
    private LASCallback<T> callback;

    UserSaveTask(LASObject object, AbstractCommand request, LASCallback<T> callback) {
        this.object = object;
        this.request = request;
        this.callback = callback;
    }

    /**
     * Leaves object null, so the ACL step and the merge are skipped and only the request is sent.
     */
    UserSaveTask(AbstractCommand request, LASCallback<T> callback) {
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void execute() {
        // Only an authenticated LASUser skips the preliminary user save; a null object or any
        // other type goes through saveUserThenObject.
        if (object == null || !(object instanceof LASUser)) {
            saveUserThenObject();
        } else {
            if (((LASUser) object).isSessionAuthenticated()) {
                saveObject();
            } else {
                saveUserThenObject();
            }
        }
    }

    private void resolveObjectACL() {
        if (object == null) {
            return;
        } else {
            object.resolveACL();
        }
    }

    private void saveObject() {
        resolveObjectACL();
        executeRequest(request, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    request.parseResponse(response);
                    if (object != null) {
                        // Merges request.getResult(), the content parseResponse extracted, not the
                        // raw response.
                        object.mergeFromServer(request.getResult());
                    }
                    deliver(callback, null, null, request);
                } catch (LASException e) {
                    deliver(callback, null, e, request);
                }
            }
        }, callback);
    }

    private void saveUserThenObject() {
        final LASUser user = LASUser.getCurrentUser();
        // Without a current user, or with one whose auth data is not linked, the object is saved
        // directly.
        if (user != null && user.isAuthDataLinked()) {
            final UserRequest request = new UserRequest(AbstractCommand.CommandType.SAVE, user);
            executeRequest(request, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        request.parseResponse(response);
                        user.mergeFromServer(request.getResult());
                        saveObject();
                    } catch (LASException e) {
                        // A failed user save stops the chain, so the object request is never sent;
                        // the error names the task's own request, not the user one.
                        deliver(callback, null, e, UserSaveTask.this.request);
                    }
                }
            }, callback);
        } else {
            saveObject();
        }
    }
}
