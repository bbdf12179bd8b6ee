package com.teltavo;

import com.teltavo.callback.SaveCallback;
import com.teltavo.callback.SendCallback;

import org.json.JSONObject;

import unnamed.AbstractCommand;
import unnamed.PushRequest;

/**
 * Sends push notifications and subscribes the current installation
 * to push channels.
 * <p/>
 * A LASPush can be constructed with either a specified
 * channel or a populated LASQuery for installations.
 */
public final class LASPushManager {
    /**
     * Static-only helper; it is never instantiated.
     */
    private LASPushManager(){}

    /**
     * Send the push notification in the background. The result is passed to the
     * SendCallback. The push will be sent to any devices associated with the
     * targets specified on this LASPush instance.
     *
     * @param push  The pushed object.
     * @param sendCallback The SendCallback.
     */
    public static void sendInBackground(LASPush push, SendCallback sendCallback) {
        // The request runs in the background and the result goes to sendCallback, which may be
        // null.
        new PushRequest<>(AbstractCommand.CommandType.PUSH, push).execute2(sendCallback);
    }

    /**
     * Send the push notification in the background. The push will be sent
     * to any devices associated with the targets specified on this LASPush instance.
     *
     * @param push The pushed object.
     */
    public static void sendInBackground(LASPush push) {
        // Sends without a callback, so the outcome is not reported.
        LASPushManager.sendInBackground(push, null);
    }

    /**
     * Sends a push with the given data asynchronously.
     *
     * @param data        The data of the push.
     * @param query       The LASInstallation query specifying the channel and query
     * @param sendCallback The SendCallback.
     */
    public static void sendDataInBackground(JSONObject data, LASQuery<LASInstallation> query,
                                            SendCallback sendCallback) {
        LASPush push = new LASPush();
        // Throws before any request is made if the query is null or not for installations.
        push.setQuery(query);
        push.setData(data);
        sendInBackground(push, sendCallback);
    }

    /**
     * Sends a push with the given data asynchronously.
     *
     * @param data        The data of the push.
     * @param query       The LASInstallation query specifying the channel and query
     */
    public static void sendDataInBackground(JSONObject data, LASQuery<LASInstallation> query) {
        sendDataInBackground(data, query, null);
    }


    /**
     * Sends a push with the given message asynchronously.
     *
     * @param message      The message to send in the push.
     * @param query        The LASInstallation query specifying the channel and query
     * @param sendCallback The SendCallback.
     */
    public static void sendMessageInBackground(String message, LASQuery<LASInstallation> query,
                                               SendCallback sendCallback) {
        LASPush push = new LASPush();
        push.setQuery(query);
        // The message is sent as the "alert" key of a new data object.
        push.setMessage(message);
        sendInBackground(push, sendCallback);
    }

    /**
     * Sends a push with the given message asynchronously.
     *
     * @param message      The message to send in the push.
     * @param query        The LASInstallation query specifying the channel and query
     */
    public static void sendMessageInBackground(String message, LASQuery<LASInstallation> query) {
        sendMessageInBackground(message, query, null);
    }

    /**
     * Subscribe to a channel in a background thread.
     *
     * @param channel The channel to be subscribed.
     * @param saveCallback The SaveCallback.
     */
    public static void subscribeInBackground(String channel, SaveCallback saveCallback) {
        // Changes the shared current installation in memory, then saves it in the background.
        LASInstallation installation = LASInstallation.getCurrentInstallation();
        installation.addChannel(channel);
        LASInstallationManager.saveInBackground(installation, saveCallback);
    }

    /**
     * Unsubscribe from a channel in a background thread.
     *
     * @param channel The channel to be unsubscribed.
     * @param saveCallback The SaveCallback.
     */
    public static void unsubscribeInBackground(String channel, SaveCallback saveCallback) {
        // Works on the same current installation object as subscribeInBackground.
        LASInstallation installation = LASInstallation.getCurrentInstallation();
        installation.removeChannel(channel);
        LASInstallationManager.saveInBackground(installation, saveCallback);
    }
}
