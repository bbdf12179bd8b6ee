/*
 * Runs a count request and reports the server's total as an Integer. parseResponse checks the
 * response first; then either the count is delivered or the parse error is delivered with a null
 * count.
 */
package unnamed;

import com.teltavo.callback.LASCallback;
import com.teltavo.exception.LASException;
import com.android.volley.Response;

import org.json.JSONObject;

class CountTask extends BaseTask {

    private AbstractCommand request;
    private LASCallback<Integer> callback;

    CountTask(AbstractCommand request, LASCallback<Integer> callback) {
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void execute() {
        executeRequest(request, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A rejected response throws here, so the total is never read from it and the
                    // catch below delivers the error instead.
                    request.parseResponse(response);
                    // The count comes from the raw response's "total"; a missing field becomes 0,
                    // the same as an empty result.
                    deliver(callback, response.optInt("total"), null, request);
                } catch (LASException e) {
                    deliver(callback, null, e, request);
                }
            }
        }, callback);
    }
}
