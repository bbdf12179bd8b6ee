/*
 * Wraps one email send. The constructor sets type OTHER and rejects a null email, getEndpoint
 * sends the email's JSON, parseResponse keeps the reply only when it validates, and execute2 hands
 * the command to ResultCheckTask.
 */
package unnamed;

import com.android.volley.Request;
import com.teltavo.LASEmail;
import com.teltavo.callback.LASCallback;
import com.teltavo.exception.LASException;
import com.teltavo.utils.LASUtils;
import com.teltavo.utils.Validator;

import org.json.JSONObject;

/**
 * Sends a template email: POST "emails" with LASEmail.toJson() as body. The reply only tells
 * success or failure.
 */
public class SendEmailCommand extends AbstractCommand {

    private LASEmail email;

    public SendEmailCommand(LASEmail email) {
        // The type is always OTHER; callers cannot choose one.
        super(CommandType.OTHER);
        this.email = email;
        validateArgs();
    }

    @Override
    String getEndpoint() {
        return LASUtils.getString(email.toJson());
    }

    @Override
    String getMethodName() {
        return getApiKey() + "emails";
    }

    @Override
    int getTimeoutDefault() {
        return Request.Method.POST;
    }

    @Override
    public void parseResponse(JSONObject response) throws LASException {
        error = Validator.validate(response);
        // On a validation error, result keeps its earlier value and only error is set.
        if (error == null) {
            this.result = response;
        }
        logResponse(result, error);
    }

    void validateArgs() {
        Validator.assertNotNull(email, "Email");
    }

    @Override
    public void execute2(LASCallback callback) {
        new ResultCheckTask(this, callback).execute();
    }
}
