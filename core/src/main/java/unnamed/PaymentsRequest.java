/*
 * Posts a JSON array of payment records, unchanged, as the body to the payments path. The reply is
 * parsed the same way as in the other commands. The type is fixed to SAVE, and getTimeoutDefault
 * returns Volley's POST constant.
 */
package unnamed;

import com.android.volley.Request;
import com.teltavo.callback.LASCallback;
import com.teltavo.exception.LASException;
import com.teltavo.utils.LASUtils;
import com.teltavo.utils.Validator;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentsRequest extends AbstractCommand {

    private JSONArray payments;

    public PaymentsRequest(JSONArray payments) {
        super(CommandType.SAVE);
        this.payments = payments;
        validateArgs();
    }

    @Override
    String getEndpoint() {
        return LASUtils.getString(payments);
    }

    @Override
    String getMethodName() {
        return getApiKey() + "payments";
    }

    @Override
    public void parseResponse(JSONObject response) throws LASException {
        error = Validator.validate(response);
        if (error == null) {
            this.result = response;
        }
        logResponse(result, error);
    }

    @Override
    int getTimeoutDefault() {
        return Request.Method.POST;
    }

    void validateArgs() {

    }

    @Override
    public void execute2(LASCallback<?> callback) {

    }
}
