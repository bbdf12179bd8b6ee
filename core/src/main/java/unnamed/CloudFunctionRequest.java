/*
 * Names a cloud function and its params, checks the name at construction, and builds the encoded
 * body and URL; execute2 runs it through ObjectFetchOperation and unwraps the reply before the
 * caller's callback sees it.
 */
package unnamed;

import android.net.Uri;

import com.android.volley.Request;
import com.teltavo.callback.LASCallback;
import com.teltavo.exception.LASException;
import com.teltavo.utils.LASUtils;
import com.teltavo.utils.Validator;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Calls the cloud function with the given name: POST "functions/<name>" with the params as body.
 * The reply is {"result": value}; the callback gets the decoded value.
 */
public class CloudFunctionRequest extends AbstractCommand {

    private String name;
    private Map<String, ?> params;

    public CloudFunctionRequest(String name, Map<String, ?> params) {
        super(CommandType.CALL_FUNCTION);
        this.name = name;
        this.params = params;
        // Checking here makes a null or empty name throw IllegalArgumentException before anything
        // is sent.
        validateArgs();
    }

    @Override
    String getEndpoint() {
        // No params are sent as an empty object.
        Object body = params == null ? new HashMap<String, Object>() : params;
        // Params are encoded with the default SaveOptions, and the cast relies on a map always
        // encoding to a JSONObject.
        return LASUtils.getString((JSONObject) ObjectJsonEncoder.encodeValue(body, SaveOptions.defaults()));
    }

    @Override
    String getMethodName() {
        // The name is URL-encoded, so "say hi" becomes "functions/say%20hi".
        return getApiKey() + "functions/" + Uri.encode(name);
    }

    @Override
    int getTimeoutDefault() {
        return Request.Method.POST;
    }

    @Override
    public void parseResponse(JSONObject response) throws LASException {
        error = Validator.validate(response);
        if (error == null) {
            this.result = response;
        }
        logResponse(result, error);
    }

    void validateArgs() {
        Validator.assertNotNull(name, "Function name");
    }

    @Override
    public void execute2(final LASCallback callback) {
        // The task decodes the whole reply into a map; the function's value is under "result".
        new ObjectFetchOperation<Object>(this, new LASCallback<Object>() {
            @Override
            public void internalDone(Object reply, LASException e) {
                if (callback != null) {
                    // On error the callback gets a null value with the exception, and the reply is
                    // not read.
                    callback.internalDone(e == null ? ((Map<?, ?>) reply).get("result") : null, e);
                }
            }
        }).execute();
    }
}
