/*
 * Stand-in for the outside sign-in service (Facebook login): signs in at once, with no UI and no
 * network, with a token and user id made from the app id and the current time.
 */
package com.teltavo.external.social.facebook;

import com.teltavo.external.social.common.Platform;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Facebook account signed in on this device, as the stand-in keeps it.
 */
public class Facebook extends Platform {
    /** Lifetime of a token from {@link #signIn()}: 60 days. */
    private static final long TOKEN_LIFETIME = 60L * 24 * 60 * 60 * 1000;

    private final String appId;
    private String accessToken;
    private String userId;
    private long expirationDate;

    Facebook(String appId) {
        this.appId = appId;
    }

    /** Keeps a usable sign-in, else makes a new one. */
    void signIn() {
        if (isAuthorized()) {
            return;
        }
        long now = System.currentTimeMillis();
        accessToken = "fb-token-" + appId + "-" + now;
        userId = "fb-" + appId + "-" + now;
        expirationDate = now + TOKEN_LIFETIME;
    }

    /** Answers the profile request ("me") with {"name", "id"} of the signed-in account. */
    void requestMe(SignRequestCallback callback) {
        if (!isAuthorized()) {
            callback.done(null, new IllegalStateException("Not signed in to Facebook"));
            return;
        }
        JSONObject me = new JSONObject();
        try {
            me.put("name", "Facebook user " + userId);
            me.put("id", userId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        callback.done(me, null);
    }

    /** Takes a token saved earlier; an expiration date of 0 or less means none. */
    void restore(String accessToken, String userId, long expirationDate) {
        this.accessToken = accessToken;
        this.userId = userId;
        this.expirationDate = expirationDate;
    }

    void signOut() {
        accessToken = null;
        userId = null;
        expirationDate = 0;
    }

    String getAccessToken() {
        return accessToken;
    }

    long getExpirationDate() {
        return expirationDate;
    }

    @Override
    public boolean isAuthorized() {
        return accessToken != null
                && (expirationDate <= 0 || expirationDate > System.currentTimeMillis());
    }
}
