/*
 * Sends a login-style request and, once parseResponse succeeds, merges the result into the user
 * passed in and delivers that same user. A parse failure delivers a null user with the exception.
 */
package unnamed;

import com.teltavo.AbstractUser;
import com.teltavo.callback.LASCallback;
import com.teltavo.exception.LASException;
import com.android.volley.Response;

import org.json.JSONObject;

/**
 * Sends a login (or become) request; the reply is merged into the given user, which becomes the
 * current one, kept on disk, and is delivered.
 */
class LoginTask<T extends AbstractUser> extends BaseTask {

    private T user;
    private AbstractCommand request;
    /**
     * Typed to T, so the value delivered on success is the very user object given to the
     * constructor.
     */
    private LASCallback<T> callback;

    LoginTask(T user, AbstractCommand request, LASCallback<T> callback) {
        this.user = user;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void execute() {
        executeRequest(request, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    request.parseResponse(response);
                    // The merge runs only after parsing succeeds, so an LASException from
                    // parseResponse leaves the user as it was.
                    user.mergeAndSaveCurrent(request.getResult());
                    deliver(callback, user, null, request);
                } catch (LASException e) {
                    deliver(callback, null, e, request);
                }
            }
        }, callback);
    }
}
