/*
 * Fetches a count with one request and hands it to the callback as the value. A LASException from
 * parseResponse is delivered as the error instead.
 */
package unnamed;

import com.teltavo.callback.LASCallback;
import com.teltavo.exception.LASException;
import com.android.volley.Response;

import org.json.JSONObject;

class CountFetchOperation extends BaseTask {
    private AbstractCommand request;
    private LASCallback<Integer> callback;

    CountFetchOperation(AbstractCommand request, LASCallback<Integer> callback) {
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void execute() {
        executeRequest(request,new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                handleCount(response);
            }

            void handleCount(JSONObject response) {
                try {
                    request.parseResponse(response);
                    // optInt returns 0 when "count" is absent or cannot be read as a number, so
                    // such a response reports zero rather than failing.
                    deliver(callback, response.optInt("count"), null, request);
                } catch (LASException e) {
                    deliver(callback, null, e, request);
                }
            }

        }, callback);
    }
}
