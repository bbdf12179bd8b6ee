/*
 * Sends one user request and reports only whether parseResponse accepted the response: the
 * callback gets a null value on success and the error otherwise.
 */
package unnamed;

import com.teltavo.LASUser;
import com.teltavo.callback.LASCallback;
import com.teltavo.exception.LASException;
import com.android.volley.Response;

import org.json.JSONObject;

class UserRequestTask<T extends LASUser> extends BaseTask {

    private AbstractCommand request;
    private LASCallback<T> callback;

    UserRequestTask(AbstractCommand request, LASCallback<T> callback) {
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
                    // The value is always null; the response content goes no further than
                    // parseResponse here.
                    deliver(callback, null, null, request);
                } catch (LASException e) {
                    deliver(callback, null, e, request);
                }
            }
        }, callback);
    }
}
