/* Small replacement of the bundled social sign-in library: the Facebook provider. */
package com.teltavo.external.social.facebook;

import com.teltavo.external.social.common.AuthType;
import com.teltavo.external.social.common.PlatformUser;
import com.teltavo.external.social.common.TokenProvider;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.FacebookProfileCallback;

/**
 * Facebook sign-in: the platform signs in, then the profile request ("me") fills the platform user
 * through {@link FacebookProfileCallback}. authData is
 * {"access_token": String, "id": String, "expiration_date": long}.
 */
public class FacebookProvider extends TokenProvider<Facebook> {

    /** One profile request in flight: the provider it belongs to and the sign-in's callback. */
    public static class FacebookTask {
        public final FacebookProvider provider;
        public final AuthenticationCallback callback;

        FacebookTask(FacebookProvider provider, AuthenticationCallback callback) {
            this.provider = provider;
            this.callback = callback;
        }
    }

    private List<String> permissions;
    private PlatformUser user = new PlatformUser();
    private FacebookTask signRequest;

    public FacebookProvider(String appId, String appSecret) {
        super(AuthType.FACEBOOK, new Facebook(appId), "id");
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }

    /** Ends the provider's profile request. */
    public static void finishSignRequest(FacebookProvider provider) {
        provider.signRequest = null;
    }

    /** The account the profile request fills. */
    public static PlatformUser getPlatformUser(FacebookProvider provider) {
        return provider.user;
    }

    @Override
    protected void putAuthData(JSONObject authData) throws JSONException {
        authData.put("id", getPlatformUser(this).getPlatformId());
        authData.put("expiration_date", platform.getExpirationDate());
    }

    @Override
    protected void restore(String accessToken, String id, JSONObject authData) {
        platform.restore(accessToken, id, authData.optLong("expiration_date", 0));
        user = new PlatformUser();
        user.setPlatformId(id);
    }

    @Override
    public void deauthorize() {
        super.deauthorize();
        user = new PlatformUser();
    }

    @Override
    public void authorize(AuthenticationCallback callback) {
        if (signRequest != null) {
            callback.onError(new IllegalStateException("A Facebook sign-in is already running"));
            return;
        }
        FacebookTask task = new FacebookTask(this, callback);
        signRequest = task;
        platform.signIn();
        platform.requestMe(new FacebookProfileCallback(task));
    }
}
