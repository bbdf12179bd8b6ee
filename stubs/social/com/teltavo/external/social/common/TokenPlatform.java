/*
 * Stand-in for the outside sign-in service: what the services share. A service signs in at once, with
 * no UI and no network, with a token and user id made from the app's key and the current time.
 */
package com.teltavo.external.social.common;

/**
 * The account signed in on this device at one service, as the stand-in keeps it.
 */
public abstract class TokenPlatform extends Platform {
    private final String prefix;
    protected final String appKey;
    private String accessToken;
    private String userId;

    /** prefix marks the service in the values it makes; appKey is the app's id or key there. */
    protected TokenPlatform(String prefix, String appKey) {
        this.prefix = prefix;
        this.appKey = appKey;
    }

    /** Keeps a usable sign-in, else makes a new one. */
    public void signIn() {
        if (!isAuthorized()) {
            signIn(System.currentTimeMillis());
        }
    }

    /** Makes a new sign-in at the time now. */
    protected void signIn(long now) {
        restore(prefix + "-token-" + appKey + "-" + now, prefix + "-" + appKey + "-" + now);
    }

    /** Takes a token saved earlier. */
    protected void restore(String accessToken, String userId) {
        this.accessToken = accessToken;
        this.userId = userId;
    }

    public void signOut() {
        restore(null, null);
    }

    protected String getAccessToken() {
        return accessToken;
    }

    protected String getUserId() {
        return userId;
    }

    @Override
    public boolean isAuthorized() {
        return accessToken != null;
    }
}
