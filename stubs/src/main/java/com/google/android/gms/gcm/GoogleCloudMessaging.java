/*
 * Stand-in for the device's Play services (GCM push registration): no network; register returns a
 * token made from the sender ids it is given.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {
    private static GoogleCloudMessaging instance;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /**
     * Returns the registration token for the sender ids: the same ids give the same token.
     *
     * @throws IOException when no sender id is given (null or empty)
     */
    public String register(String... senderIds) throws IOException {
        StringBuilder token = new StringBuilder("gcm-token");
        if (senderIds != null) {
            for (String senderId : senderIds) {
                if (senderId == null || senderId.trim().length() == 0) {
                    continue;
                }
                token.append('-').append(senderId.trim());
            }
        }
        if (token.length() == "gcm-token".length()) {
            throw new IOException("MISSING_SENDER_ID");
        }
        return token.toString();
    }
}
