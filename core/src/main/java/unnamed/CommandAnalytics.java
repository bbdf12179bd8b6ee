/*
 * Wraps an analytics payload in a command and turns the server's JSON reply into either a result
 * or an error.
 */
package unnamed;

import android.text.TextUtils;

import com.android.volley.Request;
import com.teltavo.LASConfig;
import com.teltavo.LASLog;
import com.teltavo.callback.LASCallback;
import com.teltavo.exception.LASException;
import com.teltavo.utils.LASUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Command to send analytics report.
 */
public class CommandAnalytics extends AbstractCommand {
    /**
     * The report body, which getEndpoint returns as a string.
     */
    private JSONObject payload;

    public CommandAnalytics(CommandType commandType, JSONObject payload) {
        super(commandType);
        this.payload = payload;
        initialize();
    }

    void initialize() {

    }

    @Override
    public void parseResponse(JSONObject controlResponse) {

        try {
            String errorMessage = controlResponse.optString("errorMessage");
            int code = controlResponse.optInt("errorCode");
            // A reply counts as a result when its errorMessage is empty or its errorCode is 0, as
            // in {"errorCode":0,"errorMessage":"x"}. Only a non-empty message with a non-zero code
            // becomes a LASException. Missing keys read as empty and 0 through optString and
            // optInt.
            if (TextUtils.isEmpty(errorMessage) || code == 0) {
                this.result = controlResponse;
            } else {
                this.error = new LASException(controlResponse.getInt("errorCode"), controlResponse.getString("errorMessage"));
            }
        } catch (JSONException e) {
            LASLog.e("CommandAnalytics", e);
        }
    }

    @Override
    int getTimeoutDefault() {
        return Request.Method.POST;
    }

    @Override
    String getEndpoint() {
        return LASUtils.getString(payload);
    }

    @Override
    String getMethodName() {
        return LASConfig.getAnalyticsUrl();
    }

    @Override
    public void execute2(LASCallback<?> callback) {

    }
}
