/* Small replacement of the bundled social sign-in library: the sign-in types and their authData keys. */
package com.teltavo.external.social.common;

/**
 * One sign-in type per provider; {@link #get()} is the key of its entry in a user's authData.
 */
public enum AuthType {
    ANONYMOUS("anonymous"),
    FACEBOOK("facebook"),
    TWITTER("twitter"),
    GOOGLE("google"),
    INSTAGRAM("instagram");

    private final String key;

    AuthType(String key) {
        this.key = key;
    }

    /** The authData key of this type. */
    public String get() {
        return key;
    }
}
