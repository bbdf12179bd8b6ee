/*
 * Stand-in for the outside sign-in service (Google sign-in): signs in at once, with no account
 * picker and no network, with a token and user id made from the client id and the current time.
 */
package com.teltavo.external.social.google;

import com.teltavo.external.social.common.TokenPlatform;

/**
 * The Google account signed in on this device, as the stand-in keeps it.
 */
public class Google extends TokenPlatform {
  Google(String clientId) {
    super("gg", clientId);
  }
}
