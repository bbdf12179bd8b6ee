/*
 * Sends one request and passes the callback the decoded response body, or the raw JSON when
 * decoding gives null. parseResponse runs before decoding, and a LASException from it is delivered
 * as the error with a null value, so a rejected response is never decoded.
 */
package unnamed;

import com.teltavo.callback.LASCallback;
import com.teltavo.exception.LASException;
import com.android.volley.Response;

import org.json.JSONObject;

class ObjectFetchOperation<T> extends BaseTask {
    private AbstractCommand request;
    /**
     * Typed as T, but the value delivered is either the decoder's Object or the raw JSONObject, so
     * the caller's T must accept whichever of the two arrives.
     */
    private LASCallback<T> callback;

    ObjectFetchOperation(AbstractCommand request, LASCallback<T> callback) {
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void execute() {
        executeRequest(request,new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleFetch(response);
            }

            void handleFetch(JSONObject response) {
                try {
                    request.parseResponse(response);
                    // The whole response is decoded. If the decoder yields null, the raw
                    // JSONObject is passed instead, so a successful callback always gets a
                    // non-null value.
                    Object result = JsonDecoder.decode(response);
                    if (result == null) {
                        deliver(callback, response, null, request);
                    } else {
                        deliver(callback, result, null, request);
                    }
                } catch (LASException e) {
                    deliver(callback, null, e, request);
                }
            }

        }, callback);
    }
}
