/*
 * Sends a sign-up request and, after parseResponse succeeds, replaces the user's data with the
 * result before signalling completion with no value. A parse failure delivers the exception
 * instead.
 */
package unnamed;

import com.teltavo.AbstractUser;
import com.teltavo.callback.LASCallback;
import com.teltavo.exception.LASException;
import com.android.volley.Response;

import org.json.JSONObject;

/**
 * Sends a sign-up request; the reply replaces the user's data and the user becomes the current one,
 * kept on disk.
 */
class SignUpTask<T extends AbstractUser> extends BaseTask {

    private T user;
    private AbstractCommand request;
    /**
     * A Void callback; the user is reached through the object passed to the constructor.
     */
    private LASCallback<Void> callback;

    SignUpTask(T user, AbstractCommand request, LASCallback<Void> callback) {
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
                    // Runs only after parsing succeeds, so when parseResponse throws, the user's
                    // existing data stays in place.
                    user.replaceAndSaveCurrent(request.getResult());
                    // The sign-up callback takes only the error; the signed-up user is the one
                    // passed in.
                    deliver(callback, null, null, request);
                } catch (LASException e) {
                    deliver(callback, null, e, request);
                }
            }
        }, callback);
    }
}
