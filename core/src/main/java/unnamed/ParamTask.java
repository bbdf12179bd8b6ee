/*
 * Turns one params request into a list. After parseResponse, each entry of the reply's results
 * array is created as an object of className, filled from server JSON and collected. The list is
 * then stored as the current params and delivered. An LASException or a JSONException both end in
 * an error delivery, the latter wrapped in an LASException.
 */
package unnamed;

import com.android.volley.Response;
import com.teltavo.LASObject;
import com.teltavo.LASParam;
import com.teltavo.callback.LASCallback;
import com.teltavo.exception.LASException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the params of one version and locale, reads the "results" of the reply as objects of
 * the given class, stores them as the current params and hands them to the callback.
 */
class ParamTask<T> extends BaseTask {

    /**
     * The class name passed to LASObject.create for every entry; each created object is used as an
     * LASParam.
     */
    private String className;
    private AbstractCommand request;
    private LASCallback<T> callback;

    /**
     * The locale is already part of the request's URL.
     */
    ParamTask(String className, AbstractCommand request, String locale, LASCallback<T> callback) {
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
                    List<LASParam> params = new ArrayList<LASParam>();
                    // results is read from the raw response rather than from request.getResult().
                    JSONArray results = response.optJSONArray("results");
                    // The null check sits in the loop condition, so a reply without results runs
                    // zero iterations and yields an empty list.
                    for (int i = 0; results != null && i < results.length(); i++) {
                        LASParam param = LASObject.create(className);
                        // getJSONObject throws JSONException when an entry is not an object, which
                        // ends the whole task with an error before anything is stored.
                        param.replaceFromServer(results.getJSONObject(i));
                        params.add(param);
                    }
                    // An empty list leaves the stored params as they are.
                    LASParam.saveCurrentParams(params);
                    deliver(callback, params, null, request);
                } catch (LASException e) {
                    deliver(callback, null, e, request);
                } catch (JSONException e) {
                    deliver(callback, null, new LASException(e), request);
                }
            }
        }, callback);
    }
}
