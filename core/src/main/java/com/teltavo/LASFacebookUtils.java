package com.teltavo;

import android.app.Activity;

import com.teltavo.callback.LogInCallback;
import com.teltavo.callback.SaveCallback;
import com.teltavo.exception.LASExceptionHandler;
import com.teltavo.external.social.common.AuthType;
import com.teltavo.external.social.facebook.Facebook;
import com.teltavo.external.social.facebook.FacebookProvider;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static and shared by every caller. initialize must run before the login and link
 * methods.
 */
public final class LASFacebookUtils {
    private static FacebookProvider provider;
    private static Facebook platform;

    private static boolean initialized;

    private LASFacebookUtils() {
    }

    /**
     * Initializes customer's app id or(and) secret.
     *
     * @param appId
     *          App ID defined in Facebook developer platform.
     * @param appSecret
     *          App Secret defined in Facebook developer platform.
     */
    public static void initialize(String appId,String appSecret) {
        // Each call replaces the provider and registers it again with LASUser. A platform cached
        // earlier is not cleared here.
        provider = new FacebookProvider(appId,appSecret);
        LASUser.registerProvider(getProvider());
        initialized = true;
    }

    /**
     * Get the Facebook platform the Authenticate module support.
     * @return The Facebook platform.
     *
     */
    public static Facebook getPlatform() {
        // Cached after the first successful lookup. The result is null while no provider exists.
        if(platform != null) {
            return platform;
        }
        if(getProvider() == null) {
            return null;
        }
        platform = (Facebook)getProvider().getPlatform();
        return platform;
    }

    /**
     * Get the Facebook provider the Authenticate modules support.
     * @return The Facebook provider.
     */
    public static FacebookProvider getProvider() {
        return provider;
    }

    /**
     * Logs in or signs up a user with a callback, authenticating with Facebook and basic permissions.
     * @param activity
     *          The activity to run the SSO login activity.
     * @param callback
     *          The callback of the LASUser will be called on the moment the login is complete or there was an error.
     *          The callback will receive an authenticated LASUser.
     * @see #logInInBackground(List, Activity, LogInCallback)
     *
     */
    public static void logInInBackground(Activity activity,LogInCallback<LASUser> callback) {
        ensureInitialized();
        // Null permissions keep whatever the provider already holds.
        logInInBackground(null,activity,callback);
    }

    /**
     * Logs in or signs up a user with a callback, authenticating with Facebook and specific permissions.
     * @param permissions
     *          The list of permissions of Facebook.
     * @param activity
     *          The activity to run the SSO login activity.
     * @param callback
     *          The callback of the LASUser will be called on the moment the login is complete or there was an error.
     *          The callback will receive an authenticated LASUser.
     *
     */
    public static void logInInBackground(List<String> permissions,Activity activity,LogInCallback<LASUser> callback) {
        ensureInitialized();
        // A null or empty list keeps the permissions set by earlier calls, because the provider is
        // shared.
        if(permissions != null && permissions.size() > 0) {
            getProvider().setPermissions(permissions);
        }
        // The activity is stored on the shared provider and is used by the following login or
        // link.
        getProvider().setContext(activity);
        LASUserManager.logInWithAuthType(getAuthType(), callback);
    }

    /**
     * Logs in or signs up a user with a callback, authenticating with Facebook.
     * @param facebookId
     *          The id of the user at Facebook.
     * @param accessToken
     *          The access token gotten from Facebook.
     * @param expirationDate
     *          The date when access token expired.
     * @param callback
     *          The callback of the LASUser will be called on the moment the login is complete or there was an error.
     *          The callback will receive an authenticated LASUser.
     *
     */
    public static void logInInBackground(String facebookId,String accessToken,
                                         long expirationDate,LogInCallback<LASUser> callback) {
        ensureInitialized();
        JSONObject authData = new JSONObject();
        try {
            authData.put("access_token", accessToken);
        } catch (JSONException e) {
            throw LASExceptionHandler.encodeJsonError("accessToken", e);
        }
        try {
            authData.put("id", facebookId);
        } catch (JSONException e) {
            throw LASExceptionHandler.encodeJsonError("facebookId", e);
        }
        try {
            authData.put("expiration_date", expirationDate);
        } catch (JSONException e) {
            throw LASExceptionHandler.encodeJsonError("expirationDate", e);
        }
        // The provider is given the same auth data before it is sent to the server.
        getProvider().restoreAuthentication(authData);
        LASUserManager.logInWithAuthData(getAuthType(), authData, callback);
    }

    /**
     * if the target user has linked Facebook
     * @param user
     *
     * @return if user has linked Facebook
     *
     */
    public static boolean isLinked(LASUser user) {
        // Compares the user's auth types with this provider's type, so the provider must be set.
        return user.getAuthTypes().contains(getAuthType().get());
    }

    /**Links Facebook to an existing user using a callback.
     * @param user
     * @param permissions
     *          The list of permissions of Facebook.
     * @param activity
     *          The activity to run the SSO login activity.
     * @param callback
     *          The callback will be called on the moment the link is complete or there was an error.
     *
     */
    public static void linkInBackground(LASUser user,List<String >permissions,Activity activity ,SaveCallback callback) {
        ensureInitialized();
        if (permissions != null && permissions.size() > 0) {
            getProvider().setPermissions(permissions);
        }
        getProvider().setContext(activity);
        LASUserManager.linkAuthProvider(user, getAuthType(), callback);
    }

    /**
     * Links Facebook to an existing user using a callback.
     * @param user
     *          The user to link the Facebook to.
     * @param activity
     *          The activity to run the SSO login activity.
     * @param callback
     *          The callback will be called on the moment the link is complete or there was an error.
     * @see #linkInBackground(LASUser, List, Activity, SaveCallback)
     *
     */
    public static void linkInBackground(LASUser user,Activity activity,SaveCallback callback) {
        linkInBackground(user, null, activity, callback);
    }

    /**
     * Links Facebook to an existing user using a callback.
     * @param user
     *          The user to link the Facebook to.
     * @param facebookId
     *          The id of the user at Facebook.
     * @param accessToken
     *          The access token gotten from Facebook.
     * @param expirationDate
     *          The date when access token expired.
     * @param callback
     *          The callback will be called on the moment the link is complete or there was an error.
     *
     */
    public static void linkInBackground(LASUser user,String facebookId,String accessToken,
                                        long expirationDate,SaveCallback callback) {
        ensureInitialized();
        JSONObject authData = new JSONObject();
        try {
            authData.put("access_token", accessToken);
        } catch (JSONException e) {
            throw LASExceptionHandler.encodeJsonError("accessToken", e);
        }
        try {
            authData.put("id", facebookId);
        } catch (JSONException e) {
            throw LASExceptionHandler.encodeJsonError("facebookId", e);
        }
        try {
            authData.put("expiration_date", expirationDate);
        } catch (JSONException e) {
            throw LASExceptionHandler.encodeJsonError("expirationDate", e);
        }
        // As with login, the provider is given the auth data before the link request is sent.
        getProvider().restoreAuthentication(authData);
        LASUserManager.linkWithAuthData(user, getAuthType(), authData, callback);
    }
    /**
     * Unlinks from Facebook using a callback.
     * @param user
     *          The user to unlink from Facebook.
     * @param callback
     *          The callback will be called on the moment the unlink is complete or there was an error.
     *
     */
    public static void unlinkInBackground(LASUser user, SaveCallback callback) {
        ensureInitialized();
        // If the user is not linked, success is reported without any request.
        if (!isLinked(user)) {
            if (callback != null) {
                callback.internalDone(null, null);
            }
            return;
        }
        LASUserManager.unlinkAuthType(user, getAuthType(), callback);
    }

    private static void ensureInitialized() {
        if (!initialized) {
            throw new IllegalStateException(
                    "You must call LASFacebookUtils.initialize() before using LASFacebookUtils");
        }
    }

    private static AuthType getAuthType() {
        // Needs initialize to have run; the provider is not checked for null here.
        return getProvider().getAuthType();
    }
}
