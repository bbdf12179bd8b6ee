/*
 * Routes a command through RequestManager as a JSON object, JSON array or empty reply, and wires
 * each to an error listener that converts the VolleyError with LASExceptionHandler. A subclass
 * supplies the success listener; a failure goes through deliverError, which reports a null result.
 */
package unnamed;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teltavo.callback.LASCallback;
import com.teltavo.exception.LASExceptionHandler;
import com.teltavo.exception.LASException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the tasks that send a command and hand its result to a callback. Volley calls the
 * listeners on the main thread; a network error reaches the callback through deliverError.
 */
public abstract class BaseTask {

    /**
     * Each subclass starts its work here; nothing is sent until it is called.
     */
    public abstract void execute();

    /**
     * Stops a transfer; requests that are already sent run to their end.
     */
    public void cancel() {
    }

    void executeRequest(AbstractCommand command, Response.Listener<JSONObject> listener,
                        final LASCallback callback) {
        // Unlike sendRequest, this builds the error path from the callback, so a subclass that
        // needs its own error handling calls sendRequest directly.
        sendRequest(command, listener, errorListener(callback));
    }

    void sendRequest(AbstractCommand command, Response.Listener<JSONObject> listener,
                     Response.ErrorListener errorListener) {
        RequestManager.getInstance().requestJsonObject(command, listener, errorListener);
    }

    void executeBatch(AbstractCommand command, Response.Listener<JSONArray> listener,
                      LASCallback callback) {
        RequestManager.getInstance().requestJsonArray(command, listener, errorListener(callback));
    }

    void executeVoid(AbstractCommand command, Response.Listener<Void> listener,
                     LASCallback callback) {
        RequestManager.getInstance().requestVoid(command, listener, errorListener(callback));
    }

    private Response.ErrorListener errorListener(final LASCallback callback) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                deliverError(callback, error);
            }
        };
    }

    /**
     * Hands the result or the error to the callback, if there is one.
     */
    void deliver(LASCallback callback, Object result, LASException e, AbstractCommand command) {
        // With a null callback the outcome is dropped without error.
        if (callback != null) {
            callback.internalDone(result, e);
        }
    }

    void deliverError(LASCallback callback, VolleyError error) {
        // The result is always null on failure.
        deliver(callback, null, LASExceptionHandler.volleyError(error), null);
    }
}
