/* Small replacement of the bundled social sign-in library: the anonymous provider (no outside service). */
package com.teltavo.external.social.common;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Signs in with a random id kept until deauthorize; its authData is {"id": <uuid>}.
 */
public class AnonymousProvider extends AuthenticationProvider {
    private String id;

    private final Platform platform = new Platform() {
        @Override
        public boolean isAuthorized() {
            return id != null;
        }
    };

    public AnonymousProvider() {
    }

    @Override
    public AuthType getAuthType() {
        return AuthType.ANONYMOUS;
    }

    /** Makes the id on first use, so it also serves a user created without authorize. */
    @Override
    public JSONObject getAuthData() {
        if (id == null) {
            id = UUID.randomUUID().toString();
        }
        JSONObject authData = new JSONObject();
        try {
            authData.put("id", id);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return authData;
    }

    @Override
    public boolean restoreAuthentication(JSONObject authData) {
        if (authData == null || authData.optString("id", "").length() == 0) {
            return false;
        }
        id = authData.optString("id");
        return true;
    }

    @Override
    public void deauthorize() {
        id = null;
    }

    @Override
    public void authorize(AuthenticationCallback callback) {
        if (id == null) {
            id = UUID.randomUUID().toString();
        }
        callback.onSuccess();
    }

    @Override
    public Platform getPlatform() {
        return platform;
    }
}
