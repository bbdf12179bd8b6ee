/*
 * Describes one installation request. The constructor validates the installation, and
 * getMethodName and getTimeoutDefault derive the path and the Volley method from the type and from
 * whether the installation is transient. getEndpoint sends the encoded installation for requests
 * that are not GET, and execute2 starts either a save task or a task that fills the installation
 * from the reply.
 */
package unnamed;

import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Request;
import com.teltavo.LASInstallation;
import com.teltavo.callback.LASCallback;
import com.teltavo.exception.LASException;
import com.teltavo.exception.LASExceptionHandler;
import com.teltavo.utils.LASUtils;
import com.teltavo.utils.Validator;

import org.json.JSONObject;

/**
 * Saves, fetches or looks up (by installation id) an installation under "installations".
 */
public class InstallationCommand<T extends LASInstallation> extends AbstractCommand {

    /**
     * Never null after construction, because validateArgs rejects null.
     */
    private T installation;

    public InstallationCommand(CommandType type, T installation) {
        super(type);
        this.installation = installation;
        validateArgs();
    }

    @Override
    String getMethodName() {
        String methodName = getApiKey() + "installations";
        if (isGetInstall()) {
            // A lookup passes the id as a query parameter, escaped with Uri.encode so that
            // characters like spaces or & cannot break the URL. On other types, an installation
            // with an id gets installations/<objectId>.
            methodName += "?installationId=" + Uri.encode(installation.getInstallationId());
        } else if (!installation.isTransient()) {
            methodName += "/" + installation.getObjectId();
        }
        return methodName;
    }

    @Override
    int getTimeoutDefault() {
        // 0 = GET, 1 = POST, 2 = PUT
        if (isFetch() || isGetInstall()) {
            return Request.Method.GET;
        } else if (installation.isTransient()) {
            // A save of a transient installation creates it with POST; one that already has an id
            // is updated with PUT.
            return Request.Method.POST;
        }
        return Request.Method.PUT;
    }

    void validateArgs() {
        Validator.assertNotNull(installation, "Installation");
        // Only fetch needs an objectId. A lookup is not checked here and relies on the
        // installation id instead.
        if (isFetch() && TextUtils.isEmpty(installation.getObjectId())) {
            throw LASExceptionHandler.missingObjectId();
        }
    }

    @Override
    String getEndpoint() {
        // The body follows the chosen method, so fetch and lookup send none and every save sends
        // the full encoded installation.
        if (getTimeoutDefault() == Request.Method.GET) {
            return null;
        }
        return LASUtils.getString(installation.encode(SaveOptions.defaults()));
    }

    @Override
    public void parseResponse(JSONObject response) throws LASException {
        error = Validator.validate(response);
        // A number of 0 with no other error counts as a failed save. For fetch and lookup it is
        // ignored.
        if (response.has("number") && response.optInt("number") == 0 && error == null
                && isSave()) {
            error = LASExceptionHandler.updateFailed();
        }
        if (error == null) {
            this.result = response;
        }
        logResponse(result, error);
    }

    @Override
    public void execute2(LASCallback callback) {
        if (isSave()) {
            // When checkDirty returns false, no request is sent from here.
            if (checkDirty(installation, callback)) {
                new UserSaveTask<>(installation, this, callback).execute();
            }
        } else {
            // FETCH and GET_INSTALL both fill the given installation from the reply.
            new ObjectSaveTask<>(installation, this, callback).execute();
        }
    }
}
