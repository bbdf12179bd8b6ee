/*
 * Stand-in for the outside sign-in service (Facebook login): signs in at once, with no UI and no
 * network, with a token and user id made from the app id and the current time.
 */
package com.teltavo.external.social.facebook;

import com.teltavo.external.social.common.TokenPlatform;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Facebook account signed in on this device, as the stand-in keeps it.
 */
public class Facebook extends TokenPlatform {
    /** Lifetime of a token from {@link #signIn()}: 60 days. */
    private static final long TOKEN_LIFETIME = 60L * 24 * 60 * 60 * 1000;

    private long expirationDate;

    Facebook(String appId) {
        super("fb", appId);
    }

    @Override
    protected void signIn(long now) {
        super.signIn(now);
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
            me.put("name", "Facebook user " + getUserId());
            me.put("id", getUserId());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        callback.done(me, null);
    }

    /** Takes a token saved earlier; an expiration date of 0 or less means none. */
    void restore(String accessToken, String userId, long expirationDate) {
        restore(accessToken, userId);
        this.expirationDate = expirationDate;
    }

    @Override
    public void signOut() {
        restore(null, null, 0);
    }

    long getExpirationDate() {
        return expirationDate;
    }

    @Override
    public boolean isAuthorized() {
        return super.isAuthorized()
                && (expirationDate <= 0 || expirationDate > System.currentTimeMillis());
    }
}
