/*
 * Runs a find command and turns the "results" array of its reply into a list of objects of
 * className. The listener parses the reply into the command, reads the array, builds each object
 * and delivers the list. On a LASException it delivers that exception with a null list instead. An
 * empty or missing array is raised as an exception so that it takes the same error path.
 */
package unnamed;

import com.teltavo.LASObject;
import com.teltavo.callback.LASCallback;
import com.teltavo.exception.LASException;
import com.teltavo.exception.LASExceptionHandler;
import com.android.volley.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a find of users or roles and delivers the "results" as objects of the given class.
 */
class UserQueryTask<T extends LASObject> extends BaseTask {

    /**
     * Every element is created as this class; nothing in the JSON element chooses it.
     */
    private String className;
    private AbstractCommand request;
    private LASCallback<List<T>> callback;

    UserQueryTask(String className, AbstractCommand request, LASCallback<List<T>> callback) {
        this.className = className;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void execute() {
        executeRequest(request, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    request.parseResponse(response);
                    JSONArray dataArray = request.getResult().optJSONArray("results");
                    // As in the other finds, a missing or empty "results" array is not found.
                    if (dataArray == null || dataArray.length() == 0) {
                        throw LASExceptionHandler.notFound();
                    }
                    List<T> result = new ArrayList<>();
                    for (int i = 0; i < dataArray.length(); i++) {
                        // Each object is created from its objectId and marked as holding no data
                        // before the JSON fills its fields; the list keeps the order of the reply
                        // array.
                        T object = LASObject.createWithoutData(className,
                                dataArray.getJSONObject(i).optString("objectId"));
                        object.setDataAvailable(false);
                        object.replaceFromJSON(dataArray.getJSONObject(i), true);
                        result.add(object);
                    }
                    // Reached only after every element is converted, so a JSONException on any
                    // element ends the loop and no list is delivered.
                    deliver(callback, result, null, request);
                } catch (JSONException e) {
                    throw LASExceptionHandler.parseJsonError(e);
                } catch (LASException e) {
                    deliver(callback, null, e, request);
                }
            }
        }, callback);
    }
}
