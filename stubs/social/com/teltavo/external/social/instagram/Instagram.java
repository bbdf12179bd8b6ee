/*
 * Stand-in for the outside sign-in service (Instagram OAuth): signs in at once, with no web dialog and
 * no network, with a token and user id made from the app id and the current time.
 */
package com.teltavo.external.social.instagram;

import com.teltavo.external.social.common.TokenPlatform;

/**
 * The Instagram account signed in on this device, as the stand-in keeps it.
 */
public class Instagram extends TokenPlatform {
  Instagram(String appId) {
    super("ig", appId);
  }
}
