/*
 * Stand-in for the outside sign-in service (Google sign-in): signs in at once, with no account
 * picker and no network, with a token and user id made from the client id and the current time.
 */
package com.teltavo.external.social.google;

import com.teltavo.external.social.common.Platform;

/**
 * The Google account signed in on this device, as the stand-in keeps it.
 */
public class Google extends Platform {
  private final String clientId;
  private String accessToken;
  private String userId;

  Google(String clientId) {
    this.clientId = clientId;
  }

  /** Keeps a usable sign-in, else makes a new one. */
  void signIn() {
    if (isAuthorized()) {
      return;
    }
    long now = System.currentTimeMillis();
    accessToken = "gg-token-" + clientId + "-" + now;
    userId = "gg-" + clientId + "-" + now;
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
