/*
 * Fetches one ad. executeRequest sends the command, and on a response parseResponse validates it.
 * The "adv" object is then turned into an LASCreative that also keeps the full response, and
 * deliver passes either that creative or an LASException to the callback. The callback is also
 * given to executeRequest.
 */
package unnamed;

import com.teltavo.LASCreative;
import com.teltavo.LASObject;
import com.teltavo.callback.LASCallback;
import com.teltavo.exception.LASException;
import com.teltavo.exception.LASExceptionHandler;
import com.android.volley.Response;

import org.json.JSONObject;

class CreativeRequest extends BaseTask {

    private AbstractCommand request;
    private LASCallback<LASCreative> callback;

    CreativeRequest(AbstractCommand request, LASCallback<LASCreative> callback) {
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
                } catch (LASException e) {
                    deliver(callback, null, e, request);
                    return;
                }

                try {
                    JSONObject adJson = request.getResult().optJSONObject("adv");
                    // A missing or empty "adv" object counts as not found and is delivered through
                    // the catch below, like a parse error.
                    if (adJson == null || adJson.length() == 0) {
                        throw LASExceptionHandler.notFound();
                    }

                    LASCreative creative = LASObject.create(LASCreative.class);
                    creative.fromJson(adJson);
                    creative.setRawResponse(request.getResult());

                    deliver(callback, creative, null, request);
                } catch (LASException e) {
                    deliver(callback, null, e, request);
                    return;
                }
            }
        }, callback);

    }

}
