/*
 * Sends one request and reports the response's integer "coin" field to the callback, or the error
 * from parseResponse.
 */
package unnamed;

import com.teltavo.callback.LASCallback;
import com.teltavo.exception.LASException;
import com.android.volley.Response;

import org.json.JSONObject;

class CoinFetchTask extends BaseTask {

    private AbstractCommand request;
    private LASCallback<Integer> callback;

    CoinFetchTask(AbstractCommand request, LASCallback<Integer> callback) {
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
                    // optInt gives 0 when "coin" is absent or not a number, so a response that
                    // passes validation but has no field reports 0, not an error.
                    deliver(callback, response.optInt("coin"), null, request);
                } catch (LASException e) {
                    deliver(callback, null, e, request);
                }
            }
        }, callback);
    }
}
