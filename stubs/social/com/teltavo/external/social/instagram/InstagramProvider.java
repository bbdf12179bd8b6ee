/* Small replacement of the bundled social sign-in library: the Instagram provider. */
package com.teltavo.external.social.instagram;

import android.app.Activity;

import com.teltavo.external.social.common.AuthType;
import com.teltavo.external.social.common.AuthenticationProvider;
import com.teltavo.external.social.common.Platform;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instagram sign-in. authData is {"access_token", "id"}.
 */
public class InstagramProvider extends AuthenticationProvider {
  private final String appId;
  private final String appSecret;
  private final Instagram platform;
  private List<String> permissions;
  private Activity context;

  public InstagramProvider(String appId, String appSecret) {
    this.appId = appId;
    this.appSecret = appSecret;
    this.platform = new Instagram(appId);
  }

  public void setPermissions(List<String> permissions) {
    this.permissions = permissions;
  }

  /** The activity the authentication web dialog would run in. */
  public void setContext(Activity context) {
    this.context = context;
  }

  @Override
  public AuthType getAuthType() {
    return AuthType.INSTAGRAM;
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
