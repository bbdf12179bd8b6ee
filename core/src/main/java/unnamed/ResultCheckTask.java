/*
 * Sends a command through executeRequest and turns the JSON reply into one deliver call on the
 * callback. parseResponse runs on every reply before the "success" flag is checked. Both outcomes
 * pass the same command to deliver. The callback is also handed straight to executeRequest.
 */
package unnamed;

import com.teltavo.callback.LASCallback;
import com.teltavo.exception.LASException;
import com.teltavo.exception.LASExceptionHandler;
import com.android.volley.Response;

import org.json.JSONObject;

class ResultCheckTask
    extends BaseTask
{
    private LASCallback callback;
    private AbstractCommand params;

    ResultCheckTask(AbstractCommand p, LASCallback c)
    {
        this.params = p;
        this.callback = c;
    }

    @Override
    public void execute()
    {
        executeRequest(params, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                try
                {
                    // This runs before the flag check, so the command parses even replies that end
                    // up delivered as an error.
                    params.parseResponse(response);
                    // A missing "success" key counts as success. Only a false value, or one
                    // optBoolean cannot read as true, becomes an unknown error.
                    if (!response.has("success") || response.optBoolean("success"))
                    {
                        deliver(callback, null, null, params);
                    }
                    else
                    {
                        // This is caught just below, so a failed reply reaches deliver as an error
                        // rather than escaping the listener.
                        throw LASExceptionHandler.unKnownError();
                    }
                }
                catch (LASException e)
                {
                    deliver(callback, null, e, params);
                }
            }
        }, callback);
    }
}
