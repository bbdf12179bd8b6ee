/*
 * Sends one file-transfer request and, when a target file is given, updates the target from the
 * parsed result together with the source file. The callback receives null on success or the
 * LASException from parsing.
 */
package unnamed;

import com.teltavo.LASPrivateFile;
import com.teltavo.callback.LASCallback;
import com.teltavo.exception.LASException;
import com.android.volley.Response;

import org.json.JSONObject;

class PrivateFileTransferOperation extends BaseTask {
    private LASPrivateFile file;
    private LASPrivateFile target; // could be null
    private AbstractCommand request;
    /**
     * The callback is a raw type, and the only value ever passed to it is null.
     */
    private LASCallback callback;

    PrivateFileTransferOperation(LASPrivateFile file, LASPrivateFile target, AbstractCommand request, LASCallback callback) {
        this.file = file;
        this.target = target;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void execute() {
        executeRequest(request, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleTransfer(response);
            }

            void handleTransfer(JSONObject response) {
                try {
                    // parseResponse runs first, so a failed response is delivered as an error
                    // before the target is changed.
                    request.parseResponse(response);
                    // Callback success does not depend on target: without it the result is
                    // simply dropped.
                    if (target != null)
                        target.updateFromFileJsonSet(file, request.getResult());
                    deliver(callback, null, null, request);
                } catch (LASException e) {
                    deliver(callback, null, e, request);
                }
            }
        }, callback);
    }
}
