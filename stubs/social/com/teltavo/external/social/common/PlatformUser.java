/* Small replacement of the bundled social sign-in library: the profile of the signed-in account. */
package com.teltavo.external.social.common;

/**
 * Name and id of the account at the outside service, filled from its profile answer.
 */
public class PlatformUser {
    private String name;
    private String platformId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPlatformId() {
        return platformId;
    }

    public void setPlatformId(String platformId) {
        this.platformId = platformId;
    }
}
