/* Small replacement of the bundled social sign-in library: the Twitter provider. */
package com.teltavo.external.social.twitter;

import com.teltavo.external.social.common.AuthType;
import com.teltavo.external.social.common.TokenProvider;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Twitter sign-in. authData is {"access_token", "access_token_secret", "name" (screen name)}.
 */
public class TwitterProvider extends TokenProvider<Twitter> {
  public TwitterProvider(String consumerKey, String consumerSecret) {
    super(AuthType.TWITTER, new Twitter(consumerKey), "access_token_secret");
  }

  @Override
  protected void putAuthData(JSONObject authData) throws JSONException {
    authData.put("access_token_secret", platform.getAccessTokenSecret());
    authData.put("name", platform.getScreenName());
  }

  @Override
  protected void restore(String accessToken, String accessTokenSecret, JSONObject authData) {
    platform.restore(accessToken, accessTokenSecret, authData.optString("name", null));
  }
}
