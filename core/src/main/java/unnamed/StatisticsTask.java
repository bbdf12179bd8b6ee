/*
 * Runs one command and hands its parsed result to the callback as a Pair of file count and total
 * bytes. executeRequest sends the request and calls the listener with the reply. The listener
 * parses the reply into the command and reads the result object. It then calls deliver with either
 * the pair or the LASException, always passing the command along.
 */
package unnamed;

import android.util.Pair;

import com.teltavo.callback.LASCallback;
import com.teltavo.exception.LASException;
import com.android.volley.Response;

import org.json.JSONObject;

/**
 * Gets the storage usage of the current user: the number of files and their total size in bytes.
 */
class StatisticsTask extends BaseTask {
    private AbstractCommand request;
    private LASCallback callback;

    StatisticsTask(AbstractCommand request, LASCallback callback) {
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
                    JSONObject result = request.getResult();
                    // optInt and optLong give 0 for a missing key, so a reply without the counts
                    // delivers (0, 0) rather than an error.
                    deliver(callback, new Pair<Integer, Long>(result.optInt("fileCount"),
                            result.optLong("totalBytes")), null, request);
                } catch (LASException e) {
                    deliver(callback, null, e, request);
                }
            }
        }, callback);
    }
}
