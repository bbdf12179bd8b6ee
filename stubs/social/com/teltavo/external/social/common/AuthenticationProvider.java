/* Small replacement of the bundled social sign-in library: the base of every sign-in provider. */
package com.teltavo.external.social.common;

import org.json.JSONObject;

/**
 * Signs a user in with one outside service and turns that sign-in into authData and back.
 */
public abstract class AuthenticationProvider {

    /** Outcome of {@link #authorize(AuthenticationCallback)}. */
    public interface AuthenticationCallback {
        void onSuccess();

        void onCancel();

        void onError(Throwable t);
    }

    public abstract AuthType getAuthType();

    /** The authData of the current sign-in, a new object on each call. */
    public abstract JSONObject getAuthData();

    /**
     * Loads saved authData into the platform. False when it is null or not usable.
     */
    public abstract boolean restoreAuthentication(JSONObject authData);

    /** Signs the platform out and forgets its tokens. */
    public abstract void deauthorize();

    /** Starts the sign-in; the outcome goes to the callback. */
    public abstract void authorize(AuthenticationCallback callback);

    /** The outside service this provider signs in with; never null. */
    public abstract Platform getPlatform();
}
