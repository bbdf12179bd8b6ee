/*
 * Sends an LASQuery as a POST to classes/<className>/query, either to fetch matching objects or to
 * count them. The constructor requires a query with a non-empty class name. getEndpoint turns the
 * query into the body. execute2 picks CountFetchOperation for counts and CacheFindTask for
 * ordinary queries, and does nothing for any other type.
 */
package unnamed;

import android.text.TextUtils;

import com.teltavo.LASObject;
import com.teltavo.LASQuery;
import com.teltavo.callback.LASCallback;
import com.teltavo.exception.LASException;
import com.teltavo.exception.LASExceptionHandler;
import com.teltavo.utils.LASUtils;
import com.teltavo.utils.Validator;
import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request used to query LASObjects.
 */
public class QueryRequest<T extends LASObject> extends AbstractCommand {

    private LASQuery<T> query;

    /**
     * Constructor for query request.
     *
     * @param type  Type of this request
     * @param query Associated LASQuery instance
     */
    public QueryRequest(CommandType type, LASQuery<T> query) {
        super(type);
        this.query = query;
        validateArgs();
    }

    @Override
    String getEndpoint() {
        try {
            JSONObject json = query.toJson();
            // A count with limit -1 sends limit 0 instead, and any other limit is kept as is.
            if (isCount() && query.getLimit() == -1) {
                json.put("limit", 0);
            }
            JSONObject where = json.optJSONObject("where");
            // The where clause is sent as a JSON string inside the body rather than as a nested
            // object. For example, {"where":{"a":1}} becomes {"where":"{\"a\":1}"}.
            if (where != null) {
                json.put("where", where.toString());
            }
            if (isCount()) {
                try {
                    // Counts add "count": 1 to the body after the limit and where adjustments.
                    json.put("count", 1);
                } catch (JSONException e) {
                    throw LASExceptionHandler.encodeJsonError("count", e);
                }
            }
            return LASUtils.getString(json);
        } catch (JSONException e) {
            throw LASExceptionHandler.encodeJsonError("query", e);
        }
    }

    @Override
    String getMethodName() {
        return getApiKey() + "classes/" + query.getClassName() + "/query";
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
        if (TextUtils.isEmpty(query.getClassName())) {
            throw LASExceptionHandler.missingClassName();
        }
    }

    @Override
    public void execute2(LASCallback callback) {
        if (isCount()) {
            new CountFetchOperation(this, callback).execute();
        } else if (isQuery()) {
            new CacheFindTask<>(query, this, callback).execute();
        }
    }
}
