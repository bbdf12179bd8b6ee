/*
 * Sends a logout request and, once the reply parses, calls findDirtyObjects(true) on the user
 * before signalling completion with no value. A parse failure is delivered as the error.
 */
package unnamed;

import com.teltavo.AbstractUser;
import com.teltavo.callback.LASCallback;
import com.teltavo.exception.LASException;
import com.android.volley.Response;

import org.json.JSONObject;

/**
 * Sends a logout request; on success the user's logout hook clears the stored current user.
 */
class LogoutTask<T extends AbstractUser> extends BaseTask {

    private T user;
    private AbstractCommand request;
    /**
     * A Void callback: success is signalled by a null value together with a null error.
     */
    private LASCallback<Void> callback;

    LogoutTask(T user, AbstractCommand request, LASCallback<Void> callback) {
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
                    // This call happens only after parseResponse returns normally, so a failed
                    // logout reaches the callback without this call being made.
                    user.findDirtyObjects(true);
                    deliver(callback, null, null, request);
                } catch (LASException e) {
                    deliver(callback, null, e, request);
                }
            }
        }, callback);
    }
}
