/*
 * Sends one request and, after parseResponse accepts the response, marks the private file deleted
 * from that response's data, then reports success with a null value; a rejected response reports
 * its error and leaves the file unchanged.
 */
package unnamed;

import com.teltavo.LASPrivateFile;
import com.teltavo.callback.LASCallback;
import com.teltavo.exception.LASException;
import com.android.volley.Response;

import org.json.JSONObject;

class PrivateFileUpdateTask extends BaseTask {

    private AbstractCommand request;
    private LASCallback<Integer> callback;
    private LASPrivateFile privateFile;

    PrivateFileUpdateTask(LASPrivateFile file, AbstractCommand request, LASCallback<Integer> callback) {
        this.request = request;
        this.callback = callback;
        privateFile = file;
    }

    @Override
    public void execute() {
        executeRequest(request, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    request.parseResponse(response);
                    // Runs only after parseResponse returns without error, so a failed request
                    // never marks the file.
                    privateFile.markDeleted(response);
                    deliver(callback, null, null, request);
                } catch (LASException e) {
                    deliver(callback, null, e, request);
                }
            }
        }, callback);
    }
}
