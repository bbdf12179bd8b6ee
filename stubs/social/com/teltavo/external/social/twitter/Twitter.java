/*
 * Stand-in for the outside sign-in service (Twitter OAuth): signs in at once, with no web dialog and
 * no network, with a token, secret and screen name made from the consumer key and the current time.
 */
package com.teltavo.external.social.twitter;

import com.teltavo.external.social.common.Platform;

/**
 * The Twitter account signed in on this device, as the stand-in keeps it.
 */
public class Twitter extends Platform {
  private final String consumerKey;
  private String accessToken;
  private String accessTokenSecret;
  private String screenName;

  Twitter(String consumerKey) {
    this.consumerKey = consumerKey;
  }

  /** Keeps a usable sign-in, else makes a new one. */
  void signIn() {
    if (isAuthorized()) {
      return;
    }
    long now = System.currentTimeMillis();
    accessToken = "tw-token-" + consumerKey + "-" + now;
    accessTokenSecret = "tw-secret-" + consumerKey + "-" + now;
    screenName = "tw_" + consumerKey + "_" + now;
  }

  /** Takes a token saved earlier. */
  void restore(String accessToken, String accessTokenSecret, String screenName) {
    this.accessToken = accessToken;
    this.accessTokenSecret = accessTokenSecret;
    this.screenName = screenName;
  }

  void signOut() {
    accessToken = null;
    accessTokenSecret = null;
    screenName = null;
  }

  String getAccessToken() {
    return accessToken;
  }

  String getAccessTokenSecret() {
    return accessTokenSecret;
  }

  String getScreenName() {
    return screenName;
  }

  @Override
  public boolean isAuthorized() {
    return accessToken != null && accessTokenSecret != null;
  }
}
