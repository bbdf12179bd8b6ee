/*
 * Sends a save request and, once parseResponse accepts the response, updates the object in place
 * from the server's JSON and passes that same object to the callback; a rejected response reports
 * its error instead.
 */
package unnamed;

import com.teltavo.LASObject;
import com.teltavo.callback.LASCallback;
import com.teltavo.exception.LASException;
import com.android.volley.Response;

import org.json.JSONObject;

class ObjectSaveTask<T extends LASObject> extends BaseTask {


    private AbstractCommand request;
    private LASCallback<T> callback;
    private T object;

    ObjectSaveTask(T object, AbstractCommand request, LASCallback<T> callback) {
        this.object = object;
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
                    // Uses the raw response, not request.getResult(), so the object gets the
                    // fields exactly as the server sent them.
                    object.replaceFromServer(response);
                    deliver(callback, object, null, request);
                } catch (LASException e) {
                    deliver(callback, null, e, request);
                }
            }
        }, callback);
    }
}
