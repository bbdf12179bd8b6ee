/*
 * Wires a TwitterProvider into LASUser's provider registry and turns Twitter credentials into
 * log-in, link and unlink requests that LASUserManager carries out. initialize must run first: it
 * creates the provider, registers it and sets the flag that every action method checks through
 * ensureInitialized, so calling them earlier throws IllegalStateException. Log-in and link each
 * have two paths. The Activity overloads hand the Activity to the provider and let LASUserManager
 * drive the provider's own authorization. The token overloads build an authData object themselves
 * and go straight to the server. The provider and its cached Twitter platform are shared static
 * state.
 */
package com.teltavo;

import android.app.Activity;

import com.teltavo.callback.LogInCallback;
import com.teltavo.callback.SaveCallback;
import com.teltavo.exception.LASExceptionHandler;
import com.teltavo.external.social.common.AuthType;
import com.teltavo.external.social.twitter.Twitter;
import com.teltavo.external.social.twitter.TwitterProvider;

import org.json.JSONException;
import org.json.JSONObject;

public final class LASTwitterUtils {

  /**
   * Set only by initialize and never reset, so a second initialize replaces the provider but the
   * flag stays true.
   */
  private static boolean initialized = false;

  private static TwitterProvider provider;

  /**
   * Cached by the first getPlatform call that finds a provider. A later initialize does not clear
   * it, so getPlatform keeps returning the platform read from the first provider.
   */
  private static Twitter platform;

  private LASTwitterUtils() {
  }

  /**
   * Gets the Twitter object representing the currently logged in Twitter user.
   *
   * @return The twitter user.
   */
  public static Twitter getPlatform() {
    if (platform != null) {
      return platform;
    }
    // Before initialize the provider is null, so null is returned and nothing is cached, and a
    // later call can still fill the cache.
    if (getProvider() == null) {
      return null;
    }

    platform = (Twitter) getProvider().getPlatform();

    return platform;
  }

  public static TwitterProvider getProvider() {
    return provider;
  }

  /**
   * Initialize LASTwitterUtils. The LASTwitterUtils will register it's social provider.
   * You must call the method if you want to enable Twitter login/link capability.
   */
  public static void initialize(String consumerKey, String consumerSecret) {
    // Registering right after creation lets LASUser hand a signed-in current user's saved Twitter
    // authData to the new provider at once.
    provider = new TwitterProvider(consumerKey, consumerSecret);
    LASUser.registerProvider(getProvider());
    initialized = true;
  }

  /**
   * Logs the current user in using Twitter Authentication on a background thread.
   *
   * @param activity The activity that will be used to open Twitter authentication web dialog.
   * @param callback The callback to execute when the LAS user is received.
   */
  public static void logInInBackground(Activity activity,
                                       LogInCallback<LASUser> callback) {
    ensureInitialized();
    // The provider gets the Activity before authorization starts. logInWithAuthType then looks the
    // provider up by its auth type and logs in only after the platform reports it is authorized.
    getProvider().setContext(activity);
    LASUserManager.logInWithAuthType(getAuthType(), callback);
  }

  /**
   * Logs the current user in using Twitter Authentication on a background thread.
   *
   * @param screenName        Twitter screen name.
   * @param accessToken       Twitter access token.
   * @param accessTokenSecret Twitter access secret.
   * @param callback          The callback to execute when the LAS user is received.
   */
  public static void logInBackground(String screenName,
                                     String accessToken,
                                     String accessTokenSecret,
                                     LogInCallback<LASUser> callback) {
    ensureInitialized();
    // authData uses the keys access_token, access_token_secret and name. The same object goes to
    // the provider and then to the server, so both see the same credentials.
    JSONObject authData = new JSONObject();
    try {
      authData.put("access_token", accessToken);
    } catch (JSONException e) {
      throw LASExceptionHandler.encodeJsonError("accessToken", e);
    }
    try {
      authData.put("access_token_secret", accessTokenSecret);
    } catch (JSONException e) {
      throw LASExceptionHandler.encodeJsonError("facebookId", e);
    }
    try {
      authData.put("name", screenName);
    } catch (JSONException e) {
      throw LASExceptionHandler.encodeJsonError("screenName", e);
    }

    // The provider's boolean result is ignored, so the log-in request is sent even if the provider
    // cannot restore from these tokens.
    getProvider().restoreAuthentication(authData);
    LASUserManager.logInWithAuthData(getAuthType(), authData, callback);
  }

  /**
   * Determines whether the specified LAS user is linked to a Twitter account.
   *
   * @param user A LAS user to check for a Twitter link.
   * @return Whether the user is linked to a Twitter account.
   */
  public static boolean isLinked(LASUser user) {
    // Checks only the user's local authTypes set, which mergeFromJSON fills from server authData
    // and removeAuthData clears, so no network call is made. getAuthType reads the provider, so
    // initialize must have run.
    return user.getAuthTypes().contains(getAuthType().get());
  }

  /**
   * Links Twitter to an existing LAS user.
   *
   * @param user     User to link to Twitter.
   * @param activity The activity that will be used to open Twitter authentication page.
   * @param callback The callback to execute on completion.
   */
  public static void linkInBackground(LASUser user, Activity activity, SaveCallback callback) {
    ensureInitialized();
    getProvider().setContext(activity);
    LASUserManager.linkAuthProvider(user, getAuthType(), callback);
  }

  /**
   * Links Twitter to an existing LAS user.
   *
   * @param user              User to link to Twitter.
   * @param screenName        Twitter screen name.
   * @param accessToken       Twitter access token.
   * @param accessTokenSecret Twitter access secret.
   * @param callback          The callback to execute on completion.
   */
  public static void linkInBackground(LASUser user,
                                      String screenName,
                                      String accessToken,
                                      String accessTokenSecret,
                                      SaveCallback callback) {
    ensureInitialized();
    // Builds the same authData as the token log-in. linkWithAuthData puts it on the user and puts
    // the earlier data back if the save fails.
    JSONObject authData = new JSONObject();
    try {
      authData.put("access_token", accessToken);
    } catch (JSONException e) {
      throw LASExceptionHandler.encodeJsonError("accessToken", e);
    }
    try {
      authData.put("access_token_secret", accessTokenSecret);
    } catch (JSONException e) {
      throw LASExceptionHandler.encodeJsonError("facebookId", e);
    }
    try {
      authData.put("name", screenName);
    } catch (JSONException e) {
      throw LASExceptionHandler.encodeJsonError("screenName", e);
    }

    getProvider().restoreAuthentication(authData);
    LASUserManager.linkWithAuthData(user, getAuthType(), authData, callback);
  }

  /**
   * Unlinks Twitter from an existing LAS user.
   *
   * @param user     User to unlink to Twitter.
   * @param callback The callback to execute on completion.
   */
  public static void unlinkInBackground(LASUser user, SaveCallback callback) {
    ensureInitialized();
    // A user with no Twitter link has nothing to remove, so no save is made and the callback is
    // completed at once with null arguments.
    if (isLinked(user)) {
      // 계정연결을 끊는다.
      LASUserManager.unlinkAuthType(user, getAuthType(), callback);
    } else if (callback != null) {
      callback.internalDone(null, null);
    }
  }

  private static void ensureInitialized() {
    if (!initialized) {
      throw new IllegalStateException(
          "You must call LASTwitterUtils.initialize() before using LASTwitterUtils");
    }
  }

  /**
   * Delegates to the provider, so it works only after initialize has set it.
   */
  private static AuthType getAuthType() {
    return getProvider().getAuthType();
  }
}
