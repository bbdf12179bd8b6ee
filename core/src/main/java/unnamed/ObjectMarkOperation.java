/*
 * Sends one request for a single object and, once the response is accepted, calls markDirty(true)
 * on that object before reporting success with a null value. The object is the only state the
 * listener changes; the callback learns only whether the request succeeded, never a value.
 */
package unnamed;

import com.teltavo.LASObject;
import com.teltavo.callback.LASCallback;
import com.teltavo.exception.LASException;
import com.android.volley.Response;

import org.json.JSONObject;

class ObjectMarkOperation extends BaseTask {
    private LASObject object;
    private AbstractCommand request;
    private LASCallback<Integer> callback;

    ObjectMarkOperation(LASObject object, AbstractCommand request,
                        LASCallback<Integer> callback) {
        this.object = object;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void execute() {
        executeRequest(request, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleMark(response);
            }

            void handleMark(JSONObject response){
                try {
                    request.parseResponse(response);
                    // Marking happens only after parseResponse succeeds, so a failed request
                    // leaves the object unchanged. A null object is skipped.
                    if (object != null) {
                        object.markDirty(true);
                    }
                    // Delivery comes after marking, so the callback runs with the object already
                    // marked.
                    deliver(callback, null, null, request);
                } catch (LASException e) {
                    deliver(callback, null, e, request);
                }
            }

        }, callback);

    }
}
