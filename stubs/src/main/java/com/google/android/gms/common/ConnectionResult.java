/* Stand-in for the device's Play services: the availability result code the SDK compares with. */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
