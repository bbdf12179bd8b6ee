/*
 * Stand-in for the outside sign-in service (Twitter OAuth): signs in at once, with no web dialog and
 * no network, with a token, secret and screen name made from the consumer key and the current time.
 */
package com.teltavo.external.social.twitter;

import com.teltavo.external.social.common.TokenPlatform;

/**
 * The Twitter account signed in on this device, as the stand-in keeps it. It has no user id.
 */
public class Twitter extends TokenPlatform {
  private String accessTokenSecret;
  private String screenName;

  Twitter(String consumerKey) {
    super("tw", consumerKey);
  }

  @Override
  protected void signIn(long now) {
    restore("tw-token-" + appKey + "-" + now, "tw-secret-" + appKey + "-" + now,
        "tw_" + appKey + "_" + now);
  }

  /** Takes a token saved earlier. */
  void restore(String accessToken, String accessTokenSecret, String screenName) {
    restore(accessToken, null);
    this.accessTokenSecret = accessTokenSecret;
    this.screenName = screenName;
  }

  @Override
  public void signOut() {
    restore(null, null, null);
  }

  String getAccessTokenSecret() {
    return accessTokenSecret;
  }

  String getScreenName() {
    return screenName;
  }

  @Override
  public boolean isAuthorized() {
    return super.isAuthorized() && accessTokenSecret != null;
  }
}
