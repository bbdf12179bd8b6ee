/*
 * Sends a request whose response only needs checking, for any callback type T. parseResponse
 * decides between success and failure, and either outcome is delivered with a null value.
 */
package unnamed;

import com.teltavo.callback.LASCallback;
import com.teltavo.exception.LASException;
import com.android.volley.Response;

import org.json.JSONObject;

class GenericRequestTask<T> extends BaseTask {

    private AbstractCommand request;
    private LASCallback<T> callback;

    GenericRequestTask(AbstractCommand request, LASCallback<T> callback) {
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void execute() {
        executeRequest(request, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A LASException thrown here skips the success delivery below, so only the
                    // error is delivered for that response.
                    request.parseResponse(response);
                    // Nothing from the response is passed on; a successful call delivers null with
                    // no error, whatever T is.
                    deliver(callback, null, null, request);
                } catch (LASException e) {
                    deliver(callback, null, e, request);
                }
            }
        }, callback);
    }
}
