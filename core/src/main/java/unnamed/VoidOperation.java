/*
 * Sends a request that expects no response body and reports completion to the callback. The
 * listener does no parsing, so any response that reaches it counts as success; the callback is
 * also passed to executeVoid alongside the listener.
 */
package unnamed;

import com.teltavo.callback.LASCallback;
import com.android.volley.Response;

class VoidOperation extends BaseTask {
    private AbstractCommand request;
    private LASCallback<Integer> callback;

    VoidOperation(AbstractCommand request, LASCallback<Integer> callback) {
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void execute() {
        // No body is expected. Reaching the listener is reported as success with a null value.
        executeVoid(request,new Response.Listener<Void>() {
            @Override
            public void onResponse(Void response) {
                handleVoid(response);
            }

            void handleVoid(Void responseObject) {
                deliver(callback, null, null, request);
            }

        }, callback);
    }
}
