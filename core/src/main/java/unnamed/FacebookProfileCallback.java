/*
 * Handles the reply to a Facebook profile request. It ends the provider's pending sign request,
 * copies the profile name and id onto the platform user, and then reports success or the error to
 * the task's callback.
 */
package unnamed;

import com.teltavo.external.social.common.Platform;
import com.teltavo.external.social.facebook.FacebookProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookProfileCallback implements Platform.SignRequestCallback {

    final FacebookProvider.FacebookTask task;

    public FacebookProfileCallback(FacebookProvider.FacebookTask task) {
        this.task = task;
    }

    @Override
    public void done(final JSONObject response, Exception e) {
        FacebookProvider.finishSignRequest(task.provider);
        // The two fields are read in separate try blocks, so a missing name still lets the id be
        // set, and onSuccess runs even when both are missing.
        if (e == null) {
            try {
                 String name = response.getString("name");
                FacebookProvider.getPlatformUser(task.provider).setName(name);
            } catch (JSONException exception) {
                exception.printStackTrace();
            }

            try {
                 String facebookID = response.getString("id");
                FacebookProvider.getPlatformUser(task.provider).setPlatformId(facebookID);
            } catch (JSONException exception) {
                exception.printStackTrace();
            }

            task.callback.onSuccess();
        } else {
            task.callback.onError(e);
        }
    }
}
