/*
 * Sends one request and hands the callback the integer from the response's "coin" field. The
 * listener runs parseResponse before reading anything, so a response it rejects reaches the
 * callback as an error with a null value instead of a number.
 */
package unnamed;

import com.teltavo.callback.LASCallback;
import com.teltavo.exception.LASException;
import com.android.volley.Response;

import org.json.JSONObject;

class CoinFetchOperation extends BaseTask {
    private AbstractCommand request;
    private LASCallback<Integer> callback;

    CoinFetchOperation(AbstractCommand request, LASCallback<Integer> callback) {
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void execute() {
        executeRequest(request,new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleCoin(response);
            }

            void handleCoin(JSONObject response) {
                try {
                    request.parseResponse(response);
                    // optInt returns 0 when "coin" is missing or not numeric. A missing field
                    // therefore reads as zero coins, not as an error.
                    deliver(callback, response.optInt("coin"), null, request);
                } catch (LASException e) {
                    // The error path passes no value, so the callback never gets a coin count
                    // together with an exception.
                    deliver(callback, null, e, request);
                }
            }
        }, callback);
    }
}
