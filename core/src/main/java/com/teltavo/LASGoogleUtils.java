package com.teltavo;

import android.app.Activity;

import com.teltavo.callback.LogInCallback;
import com.teltavo.callback.SaveCallback;
import com.teltavo.external.social.common.AuthType;
import com.teltavo.external.social.google.Google;
import com.teltavo.external.social.google.GoogleProvider;

/**
 * Static entry point for Google login and linking. initialize must run before the calls that check
 * it.
 */
public final class LASGoogleUtils {

  private static GoogleProvider provider;
  private static Google platform;
  private static boolean initialized;

  private LASGoogleUtils() {
  }

  public static Google getPlatform() {
    // The platform is looked up once from the provider and then kept. Before initialize the result
    // is null and is not cached.
    if (platform != null) {
      return platform;
    }
    if (getProvider() == null) {
      return null;
    }
    platform = (Google) getProvider().getPlatform();
    return platform;
  }

  /**
   * Gets the GoogleProvider for LASUser#registerProvider
   */
  public static GoogleProvider getProvider() {
    return provider;
  }

  /**
   * Initializes LASGoogleUtils.
   *
   * @param clientId     Google projects Client ID.
   * @param clientSecret Google projects Client secret.
   */
  public static void initialize(String clientId, String clientSecret) {
    provider = new GoogleProvider(clientId, clientSecret);
    // Registered with LASUser so login and linking by auth type reach this provider.
    LASUser.registerProvider(provider);
    initialized = true;
  }

  public static void logInInBackground(Activity activity, LogInCallback<LASUser> callback) {
    checkInitialized();
    // The provider gets the calling activity before each login.
    provider.setContext(activity);
    LASUserManager.logInWithAuthType(getAuthType(), callback);
  }

  /**
   * Checks whether the user has their LAS user linked to a Google account.
   *
   * @param user User object to check for a Google account on.
   * @return {@code True} if the {@link LASUser} has been linked to a Google account.
   * {@code False} otherwise.
   */
  public static boolean isLinked(LASUser user) {
    // Reads the auth type from the provider, so initialize must have run first.
    return user.getAuthTypes().contains(getAuthType().get());
  }

  /**
   * Links LAS user to a Google account.
   *
   * @param user     The LAS user to associate with a Google account.
   * @param activity The Activity that is linking the user to Google.
   * @param callback The callback to be called when the link has completed.
   */
  public static void linkInBackground(LASUser user, Activity activity, SaveCallback callback) {
    checkInitialized();
    provider.setContext(activity);
    LASUserManager.linkAuthProvider(user, getAuthType(), callback);
  }

  /**
   * Unlinks a user from their Google account.
   *
   * @param user     The LAS user to unlink from their Google account.
   * @param callback The callback to be called when the unlink has completed.
   */
  public static void unlinkInBackground(LASUser user, SaveCallback callback) {
    checkInitialized();
    // A user who is not linked gets an immediate done with no error and no request.
    if (isLinked(user)) {
      LASUserManager.unlinkAuthType(user, getAuthType(), callback);
    } else if (callback != null) {
      callback.internalDone(null, null);
    }
  }

  private static void checkInitialized() {
    if (!initialized) {
      throw new IllegalStateException(
              "You must call LASGoogleUtils.initialize() before using LASGoogleUtils");
    }
  }

  private static AuthType getAuthType() {
    return getProvider().getAuthType();
  }

}
