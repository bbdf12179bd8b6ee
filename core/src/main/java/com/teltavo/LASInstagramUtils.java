package com.teltavo;

import android.app.Activity;

import com.teltavo.callback.LogInCallback;
import com.teltavo.callback.SaveCallback;
import com.teltavo.external.social.common.AuthType;
import com.teltavo.external.social.instagram.Instagram;
import com.teltavo.external.social.instagram.InstagramProvider;

import java.util.List;

/**
 * Static entry point for Instagram login and linking. initialize must run before the calls that
 * check it.
 */
public final class LASInstagramUtils {
  private static InstagramProvider provider;
  private static Instagram platform;
  private static boolean initialized;

  private LASInstagramUtils() {}

  public static Instagram getPlatform() {
    // The platform is looked up once from the provider and then kept. Before initialize the result
    // is null and is not cached.
    if (platform != null) {
      return platform;
    }
    if (getProvider() == null) {
      return null;
    }
    platform = (Instagram) getProvider().getPlatform();
    return platform;
  }

  /**
   * Gets the InstagramProvider for LASUser#registerProvider
   */
  public static InstagramProvider getProvider() {
    return provider;
  }

  /**
   * Initializes LASInstagramUtils.
   *
   * @param appId     Instagram projects appId.
   * @param appSecret Instagram projects appSecret.
   */
  public static void initialize(String appId, String appSecret) {
    provider = new InstagramProvider(appId, appSecret);
    // Registered with LASUser so login and linking by auth type reach this provider.
    LASUser.registerProvider(provider);
    initialized = true;
  }

  public static void logInInBackground(Activity activity, LogInCallback<LASUser> callback) {
    logInInBackground(activity, null, callback);
  }

  public static void logInInBackground(Activity activity, List<String> permissions, LogInCallback<LASUser> callback) {
    checkInitialized();
    // A null or empty list leaves the provider's earlier permissions in place.
    if (permissions != null && permissions.size() > 0) {
      provider.setPermissions(permissions);
    }
    // The provider gets the calling activity before each login.
    provider.setContext(activity);
    LASUserManager.logInWithAuthType(getAuthType(), callback);
  }

  /**
   * Checks whether the user has their LAS user linked to a Instagram account.
   *
   * @param user User object to check for a Instagram account on.
   * @return {@code True} if the {@link LASUser} has been linked to a Instagram account.
   * {@code False} otherwise.
   */
  public static boolean isLinked(LASUser user) {
    // Reads the auth type from the provider, so initialize must have run first.
    return user.getAuthTypes().contains(getAuthType().get());
  }

  /**
   * Links LAS user to an Instagram account.
   *
   * @param user     The LAS user to associate with an Instagram account.
   * @param activity The Activity that is linking the user to Instagram.
   * @param callback The callback to be called when the link has completed.
   */
  public static void linkInBackground(LASUser user, Activity activity, SaveCallback callback) {
    checkInitialized();
    provider.setContext(activity);
    LASUserManager.linkAuthProvider(user, getAuthType(), callback);
  }

  /**
   * Unlinks a user from their Instagram account.
   *
   * @param user     The LAS user to unlink from their Instagram account.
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
              "You must call LASInstagramUtils.initialize() before using LASInstagramUtils");
    }
  }

  private static AuthType getAuthType() {
    return getProvider().getAuthType();
  }
}
