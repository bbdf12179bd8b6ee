/*
 * Sends one LASPush as a message by POST to push/msg. The push must be non-null at construction.
 * getEndpoint serialises its toJSONObjectForSending form as the body, and execute2 runs the
 * request through a GenericRequestTask.
 */
package unnamed;

import com.android.volley.Request;
import com.teltavo.LASPush;
import com.teltavo.callback.LASCallback;
import com.teltavo.exception.LASException;
import com.teltavo.utils.LASUtils;
import com.teltavo.utils.Validator;

import org.json.JSONObject;

/**
 * Request used to push message.
 */
public class PushRequest<T extends LASPush> extends AbstractCommand {

    private T push;

    /**
     * Constructor for push request.
     *
     * @param type Type of this request
     * @param push Associated LASPush object
     */
    public PushRequest(CommandType type, T push) {
        super(type);
        this.push = push;
        validateArgs();
    }

    @Override
    String getMethodName() {
        return getApiKey() + "push/msg";
    }

    @Override
    int getTimeoutDefault() {
        return Request.Method.POST;
    }

    void validateArgs() {
        Validator.assertNotNull(push, "push");
    }

    @Override
    String getEndpoint() {
        return LASUtils.getString(push.toJSONObjectForSending());
    }

    @Override
    public void parseResponse(JSONObject response) throws LASException {
        error = Validator.validate(response);
        if (error == null) {
            this.result = response;
        }
        // Logs this.result even when validation failed, in which case it holds whatever value it
        // had before.
        logResponse(this.result, error);
    }

    @Override
    public void execute2(LASCallback callback) {
        new GenericRequestTask<>(this, callback).execute();
    }
}
