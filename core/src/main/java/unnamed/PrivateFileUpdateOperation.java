/*
 * Sends one request for a private file and, once the response is accepted, applies the request's
 * parsed result to the file as metadata. request.getResult() is read only after parseResponse
 * returns, so the metadata comes from this response; a LASException skips the update and is
 * delivered as the error.
 */
package unnamed;

import com.teltavo.LASPrivateFile;
import com.teltavo.callback.LASCallback;
import com.teltavo.exception.LASException;
import com.android.volley.Response;

import org.json.JSONObject;

class PrivateFileUpdateOperation extends BaseTask {
    private LASPrivateFile file;
    private AbstractCommand request;
    /**
     * A raw LASCallback, so no value type is enforced; on success the value is always null.
     */
    private LASCallback callback;

    PrivateFileUpdateOperation(LASPrivateFile file, AbstractCommand request, LASCallback callback) {
        this.file = file;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void execute() {
        executeRequest(request, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleUpdate(response);
            }

            void handleUpdate(JSONObject response) {
                try {
                    request.parseResponse(response);
                    // Metadata is applied only when a file was given. The callback reports
                    // success either way, with a null value.
                    if (file != null)
                        file.updateFromMetadataJson(request.getResult());
                    deliver(callback, null, null, request);
                } catch (LASException e) {
                    deliver(callback, null, e, request);
                }
            }
        }, callback);
    }
}
