/*
 * Wraps one search query. The constructor rejects a null query or one with no class names,
 * getMethodName builds the path from the joined class names, and getEndpoint serialises the query
 * as the POST body. execute2 hands the command to a counting task or a finding task.
 */
package unnamed;

import android.text.TextUtils;

import com.teltavo.LASESQuery;
import com.teltavo.LASObject;
import com.teltavo.callback.LASCallback;
import com.teltavo.exception.LASException;
import com.teltavo.exception.LASExceptionHandler;
import com.teltavo.utils.LASUtils;
import com.teltavo.utils.Validator;
import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search request: finds (QUERY) or counts (COUNT) the objects of the query's classes through
 * "classes/<classes>/search".
 */
public class QueryCommand<T extends LASObject> extends AbstractCommand {

    private LASESQuery<T> query;

    public QueryCommand(CommandType type, LASESQuery<T> query) {
        super(type);
        this.query = query;
        validateArgs();
    }

    @Override
    String getEndpoint() {
        try {
            return LASUtils.getString(query.toJson());
        } catch (JSONException e) {
            // A JSONException from the query is rethrown as an SDK exception, so callers of
            // getEndpoint see no checked exception.
            throw LASExceptionHandler.encodeJsonError("query", e);
        }
    }

    @Override
    String getMethodName() {
        return getApiKey() + "classes/" + query.joinClassNames() + "/search";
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
        Validator.assertNotNull(query, "Query");
        // Checked at construction, so getMethodName never builds a path with an empty class
        // segment.
        if (TextUtils.isEmpty(query.joinClassNames())) {
            throw LASExceptionHandler.missingClassName();
        }
    }

    @Override
    public void execute2(LASCallback callback) {
        // Types other than COUNT and QUERY start no task.
        if (isCount()) {
            new CountTask(this, callback).execute();
        } else if (isQuery()) {
            new EsFindTask<>(query, this, callback).execute();
        }
    }
}
