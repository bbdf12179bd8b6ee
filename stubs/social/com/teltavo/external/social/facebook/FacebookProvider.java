/* Small replacement of the bundled social sign-in library: the Facebook provider. */
package com.teltavo.external.social.facebook;

import android.app.Activity;

import com.teltavo.external.social.common.AuthType;
import com.teltavo.external.social.common.AuthenticationProvider;
import com.teltavo.external.social.common.Platform;
import com.teltavo.external.social.common.PlatformUser;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.FacebookProfileCallback;

/**
 * Facebook sign-in: the platform signs in, then the profile request ("me") fills the platform user
 * through {@link FacebookProfileCallback}. authData is
 * {"access_token": String, "id": String, "expiration_date": long}.
 */
public class FacebookProvider extends AuthenticationProvider {

    /** One profile request in flight: the provider it belongs to and the sign-in's callback. */
    public static class FacebookTask {
        public final FacebookProvider provider;
        public final AuthenticationCallback callback;

        FacebookTask(FacebookProvider provider, AuthenticationCallback callback) {
            this.provider = provider;
            this.callback = callback;
        }
    }

    private final String appId;
    private final String appSecret;
    private final Facebook platform;
    private List<String> permissions;
    private Activity context;
    private PlatformUser user = new PlatformUser();
    private FacebookTask signRequest;

    public FacebookProvider(String appId, String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.platform = new Facebook(appId);
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }

    /** The activity the login UI would run in. */
    public void setContext(Activity context) {
        this.context = context;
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
    public AuthType getAuthType() {
        return AuthType.FACEBOOK;
    }

    @Override
    public JSONObject getAuthData() {
        JSONObject authData = new JSONObject();
        try {
            authData.put("access_token", platform.getAccessToken());
            authData.put("id", getPlatformUser(this).getPlatformId());
            authData.put("expiration_date", platform.getExpirationDate());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return authData;
    }

    @Override
    public boolean restoreAuthentication(JSONObject authData) {
        if (authData == null) {
            return false;
        }
        String accessToken = authData.optString("access_token", "");
        String id = authData.optString("id", "");
        if (accessToken.length() == 0 || id.length() == 0) {
            return false;
        }
        platform.restore(accessToken, id, authData.optLong("expiration_date", 0));
        user = new PlatformUser();
        user.setPlatformId(id);
        return true;
    }

    @Override
    public void deauthorize() {
        platform.signOut();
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

    @Override
    public Platform getPlatform() {
        return platform;
    }
}
