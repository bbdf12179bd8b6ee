/*
 * Requests sharing data for a private file, stores the parsed result on the file object itself,
 * and then delivers only the shared url read back from that file.
 */
package unnamed;

import com.teltavo.LASPrivateFile;
import com.teltavo.callback.LASCallback;
import com.teltavo.exception.LASException;
import com.android.volley.Response;

import org.json.JSONObject;

/**
 * Asks for a shared url of a private file. The sharing info is stored on the file and the
 * callback gets the url.
 */
class FileShareTask extends BaseTask {
    private LASPrivateFile file;
    private AbstractCommand request;
    private LASCallback callback;

    FileShareTask(LASPrivateFile file, AbstractCommand request, LASCallback callback) {
        this.file = file;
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
                    // The url handed to the callback is read from the file only after
                    // parseSharingInfo has run on this reply's result. A parse failure skips both
                    // steps and delivers the exception.
                    file.parseSharingInfo(request.getResult());
                    deliver(callback, file.getSharedUrl(), null, request);
                } catch (LASException e) {
                    deliver(callback, null, e, request);
                }
            }
        }, callback);
    }
}
