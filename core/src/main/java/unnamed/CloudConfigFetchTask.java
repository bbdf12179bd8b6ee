/*
 * Fetches the cloud config by sending the request as a batch, whose response is a JSON array, and
 * builds an LASCloudConfig from the whole array for the callback. No parsing step runs in this
 * class: the array is handed straight to the config constructor.
 */
package unnamed;

import com.teltavo.LASCloudConfig;
import com.teltavo.callback.LASCallback;
import com.teltavo.exception.LASExceptionHandler;
import com.android.volley.Response;

import org.json.JSONArray;

class CloudConfigFetchTask extends BaseTask {

    private AbstractCommand request;
    private LASCallback<LASCloudConfig> callback;


    CloudConfigFetchTask(AbstractCommand request, LASCallback<LASCloudConfig> callback) {
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void execute() {
        // executeBatch takes an array listener, unlike the object listeners in the other tasks;
        // the callback is passed to it as well as used by the listener.
        executeBatch(request, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // A null or empty array is reported as a not-found error naming LASCloudConfig
                // rather than building an empty config.
                if (response == null || response.length() == 0) {
                    deliver(callback, null, LASExceptionHandler.notFound("LASCloudConfig"), request);
                    return;
                }
                // On success the config goes out with a null error, and the request is passed
                // along on every delivery.
                LASCloudConfig config =  new LASCloudConfig(response);
                deliver(callback, config, null, request);
            }
        }, callback);
    }
}
