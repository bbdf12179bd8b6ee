/*
 * Builds the URL for a cloud config fetch, with any key filter in the query string and no body,
 * and runs it through CloudConfigFetchTask. parseResponse keeps the reply as the result only when
 * Validator finds no error in it.
 */
package unnamed;

import android.net.Uri;

import com.android.volley.Request;
import com.teltavo.callback.ConfigCallback;
import com.teltavo.callback.LASCallback;
import com.teltavo.exception.LASException;
import com.teltavo.utils.LASUtils;
import com.teltavo.utils.Validator;

import org.json.JSONObject;

import java.util.Collection;

/**
 * Fetches the cloud config entries under "configs": all of them, or only the given keys.
 */
public class CloudConfigRequest extends AbstractCommand {

    /**
     * Null means fetch every entry; an empty collection still adds an empty keys parameter.
     */
    private Collection<String> keys;

    public CloudConfigRequest() {
        super(CommandType.FETCH);
    }

    public CloudConfigRequest(Collection<String> keys) {
        super(CommandType.FETCH);
        this.keys = keys;
    }

    @Override
    String getMethodName() {
        String methodName = getApiKey() + "configs";
        if (keys != null) {
            String[] encoded = keys.toArray(new String[0]);
            for (int i = 0; i < encoded.length; i++) {
                // Uri.encode also encodes commas, so a key holding a comma cannot split the joined
                // list; e.g. keys "a b" and "c" give "configs?keys=a%20b,c".
                encoded[i] = Uri.encode(encoded[i]);
            }
            methodName += "?keys=" + LASUtils.joinCollection(encoded);
        }
        return methodName;
    }

    @Override
    int getTimeoutDefault() {
        return Request.Method.GET;
    }

    @Override
    String getEndpoint() {
        return null;
    }

    @Override
    public void parseResponse(JSONObject response) throws LASException {
        error = Validator.validate(response);
        if (error == null) {
            this.result = response;
        }
        logResponse(result, error);
    }

    public void fetchInBackground(ConfigCallback callback) {
        execute2(callback);
    }

    @Override
    public void execute2(LASCallback callback) {
        new CloudConfigFetchTask(this, callback).execute();
    }
}
