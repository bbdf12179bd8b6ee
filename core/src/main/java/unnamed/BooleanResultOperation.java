/*
 * Runs one request whose response only passes or fails, so the callback never receives a value.
 * The listener calls parseResponse first. It then reads the "success" field, and any failure goes
 * to deliver as a LASException.
 */
package unnamed;

import com.teltavo.callback.LASCallback;
import com.teltavo.exception.LASException;
import com.teltavo.exception.LASExceptionHandler;
import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

class BooleanResultOperation<T> extends BaseTask {
    private AbstractCommand request;
    private LASCallback<T> callback;

    BooleanResultOperation(AbstractCommand request, LASCallback<T> callback) {
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void execute() {
        executeRequest(request,new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleResult(response);
            }

            // Needs both a successful parseResponse and a "success" flag.
            void handleResult(JSONObject responseObject) {
                try {
                    request.parseResponse(responseObject);
                    // A missing field and a false value take the same path. For example,
                    // {"success": false} and {} both end in unKnownError.
                    if (responseObject.has("success") && responseObject.getBoolean("success")) {
                        deliver(callback, null, null, request);
                    } else {
                        throw LASExceptionHandler.unKnownError();
                    }
                } catch (LASException e) {
                    deliver(callback, null, e, request);
                } catch (JSONException e) {
                    // A JSONException from getBoolean, such as a non-boolean "success" value, is
                    // wrapped so the callback always gets a LASException.
                    deliver(callback, null, new LASException(e), request);
                }
            }
        }, callback);
    }
}
