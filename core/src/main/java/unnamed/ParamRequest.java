/*
 * Builds requests for the cparams parameter resource: an observer read by version and locale, or a
 * fetch, delete or save of a parameter object by its objectId. The constructor stores version and
 * locale and validates at once. getTimeoutDefault picks the Volley HTTP method and getEndpoint
 * sends no body. execute2 runs a ParamTask on "_Parameter" with this request and the locale.
 */
package unnamed;

import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Request;
import com.teltavo.LASParam;
import com.teltavo.LASUser;
import com.teltavo.callback.LASCallback;
import com.teltavo.exception.LASException;
import com.teltavo.exception.LASExceptionHandler;
import com.teltavo.utils.Validator;

import org.json.JSONObject;

public class ParamRequest extends AbstractCommand {

    private String version;
    private String locale;
    private LASParam params;

    public ParamRequest(CommandType commandType, String version, String locale) {
        super(commandType);
        this.version = version;
        this.locale = locale;
        validateArgs();
    }

    @Override
    String getEndpoint() {
        return null;
    }

    @Override
    String getMethodName() {
        // Observer reads add version and locale as encoded query parameters. Other types append
        // the objectId as a path segment only when one is present, so a save with no id goes to
        // the bare cparams URL.
        String methodName = getApiKey() + "cparams";
        if (isObserver()) {
            methodName += "?version=" + Uri.encode(version) + "&locale=" + Uri.encode(locale);
        } else if (!TextUtils.isEmpty(params.getObjectId())) {
            methodName += "/" + params.getObjectId();
        }

        return methodName;
    }

    @Override
    public void parseResponse(JSONObject response) throws LASException {
        error = Validator.validate(response);
        if (error == null) {
            this.result = response;
        }
        logResponse(result, error);
    }

    /**
     * Returns a Volley Request.Method constant: GET for fetch and observer, DELETE for delete, and
     * POST for a save without objectId. Everything else gets PUT, including a save of an object
     * that already has an id.
     */
    @Override
    int getTimeoutDefault() {
        if (isFetch() || isObserver()) {
            return Request.Method.GET;
        } else if (isDelete()) {
            return Request.Method.DELETE;
        } else if (isSave() && TextUtils.isEmpty(params.getObjectId())) {
            return Request.Method.POST;
        }
        return Request.Method.PUT;
    }

    void validateArgs() {
        if (isObserver()) {
            checkNotNull(version, "Version");
            checkNotNull(locale, "Locale");
        } else if (isDelete() || isFetch()) {
            checkObject();
            checkObjectId();
        } else {
            checkObject();
        }
        // Saving or deleting needs the current user's session token, and without one the auth
        // failure is wrapped in a RuntimeException. Saves then call afterSave on the object during
        // validation.
        if (isSave() || isDelete()) {
            if (TextUtils.isEmpty(LASUser.getCurrentSessionToken())) {
                throw new RuntimeException(LASExceptionHandler.authFailed());
            }
            if (isSave()) {
                params.afterSave();
            }
        }
    }

    private void checkObject() {
        Validator.assertNotNull(params, "Object");
    }

    private void checkNotNull(String field, String msg) {
        Validator.assertNotNull(field, msg);
    }

    private void checkObjectId() {
        if (TextUtils.isEmpty(params.getObjectId())) {
            throw LASExceptionHandler.missingObjectId();
        }
    }

    @Override
    public void execute2(LASCallback callback) {
        new ParamTask<>("_Parameter", this, locale, callback).execute();
    }
}
