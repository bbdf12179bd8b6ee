package com.teltavo;

import com.teltavo.callback.SendEmailCallback;

import unnamed.SendEmailCommand;

/**
 * Static entry point only.
 */
public final class LASEmailManager {
    private LASEmailManager() {
    }

    /**
     * Sends an email by specific email provider in a background thread.
     *
     * @param email The email to send.
     * @param callback
     * The callback to call when done.
     */
    public static void sendEmailByProviderInBackground(LASEmail email,
                                                       SendEmailCallback callback) {
        // The command carries the whole email, and the callback receives the result of the send.
        SendEmailCommand command = new SendEmailCommand(email) ;
        command.execute2(callback);
    }
}
