/*
 * Sends a username request through executeRequest. Each reply is passed to parseResponse, then the
 * "success" flag is read. Every outcome, JSON failures included, ends in one deliver call with the
 * request.
 */
package unnamed;

import com.teltavo.callback.LASCallback;
import com.teltavo.exception.LASException;
import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The meaning of the response is inverted here. An explicit "success": false is delivered as a
 * normal result. Anything else, including a missing key, becomes error 202.
 */
class UsernameCheckTask<T>
    extends BaseTask
{
    private AbstractCommand request;
    private LASCallback<T> callback;

    UsernameCheckTask(AbstractCommand request, LASCallback<T> callback)
    {
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void execute()
    {
        executeRequest(request, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                try
                {
                    request.parseResponse(response);
                    // getBoolean throws JSONException when "success" is present but cannot be read
                    // as a boolean. The catch below wraps that in an LASException.
                    if (response.has("success") && !response.getBoolean("success"))
                    {
                        deliver(callback, null, null, request);
                    }
                    else
                    {
                        // This is caught by the handler below, so the 202 error reaches the
                        // callback through deliver instead of leaving onResponse.
                        throw new LASException(202, "The username has already been taken.");
                    }
                }
                catch (LASException e)
                {
                    deliver(callback, null, e, request);
                }
                catch (JSONException e)
                {
                    deliver(callback, null, new LASException(e), request);
                }
            }
        }, callback);
    }
}
