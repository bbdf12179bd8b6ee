/* Small replacement of the bundled social sign-in library: the base of the providers of the token services. */
package com.teltavo.external.social.common;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in with a {@link TokenPlatform}. authData is {"access_token", then what
 * {@link #putAuthData(JSONObject)} adds: by default "id"}; restoring it needs "access_token" and the
 * second key.
 */
public abstract class TokenProvider<P extends TokenPlatform> extends AuthenticationProvider {
    private final AuthType authType;
    protected final P platform;
    private final String secondKey;
    private Activity context;

    protected TokenProvider(AuthType authType, P platform, String secondKey) {
        this.authType = authType;
        this.platform = platform;
        this.secondKey = secondKey;
    }

    /** The activity the sign-in UI would run in. */
    public void setContext(Activity context) {
        this.context = context;
    }

    @Override
    public AuthType getAuthType() {
        return authType;
    }

    @Override
    public JSONObject getAuthData() {
        JSONObject authData = new JSONObject();
        try {
            authData.put("access_token", platform.getAccessToken());
            putAuthData(authData);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return authData;
    }

    /** Puts the values after "access_token". */
    protected void putAuthData(JSONObject authData) throws JSONException {
        authData.put("id", platform.getUserId());
    }

    @Override
    public boolean restoreAuthentication(JSONObject authData) {
        if (authData == null) {
            return false;
        }
        String accessToken = authData.optString("access_token", "");
        String second = authData.optString(secondKey, "");
        if (accessToken.length() == 0 || second.length() == 0) {
            return false;
        }
        restore(accessToken, second, authData);
        return true;
    }

    /** Loads usable authData into the platform; second is the value under the second key. */
    protected void restore(String accessToken, String second, JSONObject authData) {
        platform.restore(accessToken, second);
    }

    @Override
    public void deauthorize() {
        platform.signOut();
    }

    @Override
    public void authorize(AuthenticationCallback callback) {
        platform.signIn();
        callback.onSuccess();
    }

    @Override
    public Platform getPlatform() {
        return platform;
    }
}
