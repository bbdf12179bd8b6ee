/* Small replacement of the bundled social sign-in library: the Google provider. */
package com.teltavo.external.social.google;

import com.teltavo.external.social.common.AuthType;
import com.teltavo.external.social.common.TokenProvider;

/**
 * Google sign-in. authData is {"access_token", "id"}.
 */
public class GoogleProvider extends TokenProvider<Google> {
  public GoogleProvider(String clientId, String clientSecret) {
    super(AuthType.GOOGLE, new Google(clientId), "id");
  }
}
