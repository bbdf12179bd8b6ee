/*
 * Runs one metadata request for a private file: when the reply arrives it is parsed, its full
 * result is written into that same file object, and the file is delivered to the callback. The
 * command, file and callback are fixed at construction, and each call to execute sends the request
 * once.
 */
package unnamed;

import com.teltavo.LASPrivateFile;
import com.teltavo.callback.LASCallback;
import com.teltavo.exception.LASException;
import com.android.volley.Response;

import org.json.JSONObject;

/**
 * Gets the metadata of a private file, and the listing of a directory, and applies them to the
 * file. The callback gets the updated file; its children hold the listing.
 */
class FileMetadataTask extends BaseTask {
    private LASPrivateFile file;
    private AbstractCommand request;
    private LASCallback callback;

    FileMetadataTask(LASPrivateFile file, AbstractCommand request, LASCallback callback) {
        this.file = file;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void execute() {
        // The callback goes to executeRequest as well as being used inside the listener.
        executeRequest(request, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Parsing runs first, so when it throws an LASException the file is not
                    // updated and the callback gets a null value with the exception.
                    request.parseResponse(response);
                    file.updateFromFullJson(request.getResult());
                    deliver(callback, file, null, request);
                } catch (LASException e) {
                    deliver(callback, null, e, request);
                }
            }
        }, callback);
    }
}
