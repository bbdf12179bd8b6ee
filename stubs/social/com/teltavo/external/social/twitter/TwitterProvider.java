/* Small replacement of the bundled social sign-in library: the Twitter provider. */
package com.teltavo.external.social.twitter;

import android.app.Activity;

import com.teltavo.external.social.common.AuthType;
import com.teltavo.external.social.common.AuthenticationProvider;
import com.teltavo.external.social.common.Platform;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Twitter sign-in. authData is {"access_token", "access_token_secret", "name" (screen name)}.
 */
public class TwitterProvider extends AuthenticationProvider {
  private final String consumerKey;
  private final String consumerSecret;
  private final Twitter platform;
  private Activity context;

  public TwitterProvider(String consumerKey, String consumerSecret) {
    this.consumerKey = consumerKey;
    this.consumerSecret = consumerSecret;
    this.platform = new Twitter(consumerKey);
  }

  /** The activity the authentication web dialog would run in. */
  public void setContext(Activity context) {
    this.context = context;
  }

  @Override
  public AuthType getAuthType() {
    return AuthType.TWITTER;
  }

  @Override
  public JSONObject getAuthData() {
    JSONObject authData = new JSONObject();
    try {
      authData.put("access_token", platform.getAccessToken());
      authData.put("access_token_secret", platform.getAccessTokenSecret());
      authData.put("name", platform.getScreenName());
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    return authData;
  }

  @Override
  public boolean restoreAuthentication(JSONObject authData) {
    if (authData == null) {
      return false;
    }
    String accessToken = authData.optString("access_token", "");
    String accessTokenSecret = authData.optString("access_token_secret", "");
    if (accessToken.length() == 0 || accessTokenSecret.length() == 0) {
      return false;
    }
    platform.restore(accessToken, accessTokenSecret, authData.optString("name", null));
    return true;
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
