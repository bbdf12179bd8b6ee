/* Small replacement of the bundled social sign-in library: the Instagram provider. */
package com.teltavo.external.social.instagram;

import com.teltavo.external.social.common.AuthType;
import com.teltavo.external.social.common.TokenProvider;

import java.util.List;

/**
 * Instagram sign-in. authData is {"access_token", "id"}.
 */
public class InstagramProvider extends TokenProvider<Instagram> {
  private List<String> permissions;

  public InstagramProvider(String appId, String appSecret) {
    super(AuthType.INSTAGRAM, new Instagram(appId), "id");
  }

  public void setPermissions(List<String> permissions) {
    this.permissions = permissions;
  }
}
