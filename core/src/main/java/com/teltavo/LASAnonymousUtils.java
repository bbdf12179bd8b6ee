/*
 * Connects anonymous login to the user classes. A static block registers one AnonymousProvider
 * with LASUser when the class loads. The methods pass that provider's auth type and data to user
 * creation or login, or check whether a user has the type linked.
 */
package com.teltavo;

import com.teltavo.callback.LogInCallback;
import com.teltavo.external.social.common.AnonymousProvider;

public final class LASAnonymousUtils {

    private static AnonymousProvider anonymousProvider;

    private LASAnonymousUtils() {
    }

    static {
        if (anonymousProvider == null) {
            anonymousProvider = new AnonymousProvider();
        }
        LASUser.registerProvider(anonymousProvider);
    }

    static <T extends LASUser> void loginWithType(Class<T> userClass) {
        LASUser.createWithAuthData(userClass, anonymousProvider.getAuthType(), anonymousProvider.getAuthData());
    }

    public static void loginInBackground(final LogInCallback<LASUser> listener) {
        LASUserManager.logInWithAuthType(anonymousProvider.getAuthType(), listener);
    }

    /**
     * True only when the user's auth types include the anonymous provider's type name.
     */
    public static boolean isLinked(LASUser user) {
        return user.getAuthTypes().contains(anonymousProvider.getAuthType().get());
    }

}
