/* Stand-in for the device's Play services: always present and up to date. */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    /** Always {@link ConnectionResult#SUCCESS}. */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** The stand-in has no error a user could fix. */
    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }
}
