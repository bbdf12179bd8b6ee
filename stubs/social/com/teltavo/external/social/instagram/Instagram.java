/*
 * Stand-in for the outside sign-in service (Instagram OAuth): signs in at once, with no web dialog and
 * no network, with a token and user id made from the app id and the current time.
 */
package com.teltavo.external.social.instagram;

import com.teltavo.external.social.common.Platform;

/**
 * The Instagram account signed in on this device, as the stand-in keeps it.
 */
public class Instagram extends Platform {
  private final String appId;
  private String accessToken;
  private String userId;

  Instagram(String appId) {
    this.appId = appId;
  }

  /** Keeps a usable sign-in, else makes a new one. */
  void signIn() {
    if (isAuthorized()) {
      return;
    }
    long now = System.currentTimeMillis();
    accessToken = "ig-token-" + appId + "-" + now;
    userId = "ig-" + appId + "-" + now;
  }

  /** Takes a token saved earlier. */
  void restore(String accessToken, String userId) {
    this.accessToken = accessToken;
    this.userId = userId;
  }

  void signOut() {
    accessToken = null;
    userId = null;
  }

  String getAccessToken() {
    return accessToken;
  }

  String getUserId() {
    return userId;
  }

  @Override
  public boolean isAuthorized() {
    return accessToken != null;
  }
}
