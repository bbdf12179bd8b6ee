/*
 * Builds role requests against the roles path: save, fetch by objectId, and find.
 * getTimeoutDefault chooses the Volley HTTP method, and getEndpoint sends the encoded role as the
 * body for anything but GET. execute2 runs a UserSaveTask for a dirty save, an ObjectSaveTask for
 * fetch, and a UserQueryTask on "_Role" for find.
 */
package unnamed;

import android.text.TextUtils;

import com.teltavo.LASRole;
import com.teltavo.callback.LASCallback;
import com.teltavo.exception.LASException;
import com.teltavo.exception.LASExceptionHandler;
import com.teltavo.utils.LASUtils;
import com.teltavo.utils.Validator;
import com.android.volley.Request;

import org.json.JSONObject;

public class RoleRequest<T extends LASRole> extends AbstractCommand {

    private T role;

    public RoleRequest(CommandType type, T role) {
        super(type);
        this.role = role;
        validateArgs();
    }

    @Override
    String getMethodName() {
        // Validation runs again here, so a role changed after construction is checked once more
        // before its URL is built.
        validateArgs();
        String methodName = getApiKey() + "roles";
        if (isFetch()) {
            methodName += "/" + role.getObjectId();
        }
        return methodName;
    }

    @Override
    int getTimeoutDefault() {
        // GET for fetch and find, POST for save, and PUT for any other type.
        if (isFetch() || isFind()) {
            return Request.Method.GET;
        } else if (isSave()) {
            return Request.Method.POST;
        }
        return Request.Method.PUT;
    }

    void validateArgs() {
        // Find needs no role, but every other type needs one, and fetch also needs the role's
        // objectId.
        if (!isFind()) {
            checkRole();
        }
        if (isFetch()) {
            checkObjectId();
        }
        if (isSave()) {
            role.afterSave();
        }
    }

    private void checkRole() {
        Validator.assertNotNull(role, "Role");
    }

    private void checkObjectId() {
        if (TextUtils.isEmpty(role.getObjectId())) {
            throw LASExceptionHandler.missingObjectId();
        }
    }

    @Override
    String getEndpoint() {
        if (getTimeoutDefault() == Request.Method.GET) {
            return null;
        }
        JSONObject json = role.encode(SaveOptions.defaults());
        return LASUtils.getString(json);
    }

    @Override
    public void parseResponse(JSONObject response) throws LASException {
        error = Validator.validate(response);
        // A number of 0 with no other error becomes updateFailed for save and deleteFailed for
        // delete, and result is then not assigned.
        if (response.has("number")) {
            int number = response.optInt("number");
            if (number == 0 && error == null) {
                if (isSave()) {
                    error = LASExceptionHandler.updateFailed();
                } else if(isDelete()) {
                    error = LASExceptionHandler.deleteFailed();
                }
            }
        }
        if (error == null) {
            this.result = response;
        }
        logResponse(result, error);
    }

    @Override
    public void execute2(LASCallback callback) {
        if (isSave() && checkDirty(role, callback)) {
            new UserSaveTask<>(role, this, callback).execute();
        } else if (isFetch()) {
            new ObjectSaveTask<>(role, this, callback).execute();
        } else if (isFind()) {
            new UserQueryTask<>("_Role", this, callback).execute();
        }
    }
}
