/* Small replacement of the bundled social sign-in library: the Google provider. */
package com.teltavo.external.social.google;

import android.app.Activity;

import com.teltavo.external.social.common.AuthType;
import com.teltavo.external.social.common.AuthenticationProvider;
import com.teltavo.external.social.common.Platform;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google sign-in. authData is {"access_token", "id"}.
 */
public class GoogleProvider extends AuthenticationProvider {
  private final String clientId;
  private final String clientSecret;
  private final Google platform;
  private Activity context;

  public GoogleProvider(String clientId, String clientSecret) {
    this.clientId = clientId;
    this.clientSecret = clientSecret;
    this.platform = new Google(clientId);
  }

  /** The activity the sign-in UI would run in. */
  public void setContext(Activity context) {
    this.context = context;
  }

  @Override
  public AuthType getAuthType() {
    return AuthType.GOOGLE;
  }

  @Override
  public JSONObject getAuthData() {
    JSONObject authData = new JSONObject();
    try {
      authData.put("access_token", platform.getAccessToken());
      authData.put("id", platform.getUserId());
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
    String id = authData.optString("id", "");
    if (accessToken.length() == 0 || id.length() == 0) {
      return false;
    }
    platform.restore(accessToken, id);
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
