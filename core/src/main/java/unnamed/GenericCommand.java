/*
 * Builds and dispatches requests on objects. The constructor stores either one object or a list
 * and validates it at once. getMethodName and getTimeoutDefault pick the path and the Volley
 * method from the command type and from whether the object is transient. getEndpoint gives the
 * JSON body, parseResponse turns the reply into result or error, and execute2 starts the task that
 * matches the type.
 */
package unnamed;

import android.text.TextUtils;

import com.teltavo.LASObject;
import com.teltavo.callback.LASCallback;
import com.teltavo.exception.LASException;
import com.teltavo.exception.LASExceptionHandler;
import com.teltavo.utils.LASUtils;
import com.teltavo.utils.Validator;
import com.android.volley.Request;

import java.util.List;

import org.json.JSONObject;

/**
 * Saves, fetches or deletes one object under "classes/<class>", or saves or deletes a list of
 * objects in one "batch" request. T is the type of the result the callback receives.
 */
public class GenericCommand<T> extends AbstractCommand {

    /**
     * Set by the single-object constructor; the list constructor leaves it null.
     */
    private LASObject object;
    /**
     * Set only by the list constructor, for the batch types.
     */
    private List<? extends LASObject> objects;

    public GenericCommand(CommandType type, LASObject object) {
        super(type);
        this.object = object;
        validateArgs();
    }

    public GenericCommand(CommandType type, List<? extends LASObject> objects) {
        super(type);
        this.objects = objects;
        validateArgs();
    }

    @Override
    String getMethodName() {
        if (isBatch()) {
            return getApiKey() + "batch";
        }
        String methodName = getApiKey() + "classes/" + object.getClassName();
        // A transient object gets the class path alone, e.g. the prefix plus classes/Note, and an
        // object with an id gets the id appended, e.g. classes/Note/abc.
        if (!object.isTransient()) {
            methodName += "/" + object.getObjectId();
        }
        return methodName;
    }

    @Override
    int getTimeoutDefault() {
        // The method follows the type: fetch uses GET, delete uses DELETE, and a save of an object
        // that has an id uses PUT. Anything else, including a save of a transient object, uses
        // POST.
        if (isFetch()) {
            return Request.Method.GET;
        } else if (isDelete()) {
            return Request.Method.DELETE;
        } else if (isSave() && !object.isTransient()) {
            return Request.Method.PUT;
        }
        return Request.Method.POST;
    }

    void validateArgs() {
        if (isBatch()) {
            Validator.assertNotNull(objects, "Objects", true);
            return;
        }
        Validator.assertNotNull(object, "Object");
        // Fetch and delete address the object by id, so an empty or null objectId is rejected at
        // construction, before any request exists. Saves may still be transient.
        if ((isFetch() || isDelete()) && TextUtils.isEmpty(object.getObjectId())) {
            throw LASExceptionHandler.missingObjectId();
        }
    }

    @Override
    String getEndpoint() {
        if (isBatchSave()) {
            return LASUtils.getString(LASObject.buildBatchSaveJson(objects));
        } else if (isBatchDelete()) {
            return LASUtils.getString(LASObject.buildBatchDeleteJson(objects));
        } else if (isSave()) {
            return LASUtils.getString(object.encode(SaveOptions.defaults()));
        }
        // Fetch and single delete send no body.
        return null;
    }

    @Override
    public void parseResponse(JSONObject response) throws LASException {
        error = Validator.validate(response);
        // A reply with number 0 and no validation error still fails a save or delete, e.g.
        // {"number":0} on a save becomes updateFailed. Fetch replies are kept as they are.
        if (response.has("number") && response.optInt("number") == 0 && error == null) {
            if (isSave()) {
                error = LASExceptionHandler.updateFailed();
            } else if (isDelete()) {
                error = LASExceptionHandler.deleteFailed();
            }
        }
        // result is assigned only on success, so after a failure it keeps whatever it held before
        // and only error changes.
        if (error == null) {
            this.result = response;
        }
        logResponse(result, error);
    }

    @Override
    public void execute2(LASCallback callback) {
        // Each type is handed to its own task together with this command and the callback. A type
        // matching none of the branches starts nothing.
        if (isSave()) {
            // checkDirty decides whether a save request is sent at all; when it returns false, no
            // task starts here.
            if (checkDirty(object, callback)) {
                new UserSaveTask<>(object, this, callback).execute();
            }
        } else if (isFetch()) {
            new ObjectSaveTask<>(object, this, callback).execute();
        } else if (isDelete()) {
            new ObjectMarkOperation(object, this, callback).execute();
        } else if (isBatchSave()) {
            new UserBatchSaveOperation<>(objects, this, callback).execute();
        } else if (isBatchDelete()) {
            new BatchSaveOperation<>(objects, this, callback).execute();
        }
    }
}
