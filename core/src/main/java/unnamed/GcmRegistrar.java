package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.teltavo.LASConfig;
import com.teltavo.LASInstallation;
import com.teltavo.LASInstallationManager;
import com.teltavo.LASLog;
import com.teltavo.LASObject;
import com.teltavo.callback.GetCallback;
import com.teltavo.exception.LASException;
import com.teltavo.utils.LASUtils;
import com.teltavo.utils.ManifestInfo;
import com.teltavo.utils.Md5;
import com.teltavo.utils.PreferencesUtils;

import java.util.Arrays;
import java.util.Set;

/**
 * Registers the device with GCM and keeps the current LASInstallation in step with it. If a stored
 * token is still valid for this app version and sender id, no new registration is made.
 */
public class GcmRegistrar {

    static final String TAG = GcmRegistrar.class.getName();
    Context context;

    String registrationId;

    GoogleCloudMessaging gcm;

    static String senderId = "YOUR_GCM_SENDER_ID";

    GcmRegistrar(Context context) {
        this.context = context;
    }

    /**
     * Checks the device to make sure it has the proper support for push
     * notifications. If it does have support, registers the application to
     * receive push notifications.
     */
    public synchronized static void register(Context context) {
        // The method is static synchronized, so concurrent calls run one at a time on the class
        // lock. Each call works on a fresh registrar.
        GcmRegistrar registrar = new GcmRegistrar(context);

        // Without the Play services version in the manifest, GCM is skipped, but the installation
        // is still checked and saved.
        if (!ManifestInfo.hasConfigGmsVersion(context)) {
            LASLog.e(TAG, "Should config Google play version first for using gcm.");
            registrar.checkInstallation(context);
            return;
        }

        if (registrar.checkPlayServices(context)) {
            registrar.gcm = GoogleCloudMessaging.getInstance(context);
            registrar.registrationId = registrar.getStoredRegistrationId(context);

            // An empty string means there is no token, or it was issued for another app version or
            // sender id. Both cases need a new registration.
            if (registrar.registrationId.isEmpty()) {
                registrar.registerInBackground();
            }
        } else {
            LASLog.i(TAG, "Play Services are not available.");
            registrar.checkInstallation(context);
        }
    }

    /**
     * Saves the current installation again if the application was updated.
     */
    private static void handleAppUpdate(boolean appVersionChanged) {
        LASLog.debugLogger.debug(TAG, "the application may be updated or reinstalled");

        if (appVersionChanged) {
            LASInstallationManager.saveInBackground(LASInstallation.getCurrentInstallation());
        }
    }

    /**
     * A transient installation, or an empty manifest version, counts as unchanged. This returns
     * true only when a non-empty manifest version differs from the stored one.
     */
    private boolean hasAppVersionChanged(Context context) {
        LASInstallation installation = LASInstallation.getCurrentInstallation();
        if (installation.isTransient()) {
            return false;
        }
        String appVersion = ManifestInfo.getAppVersion(context);
        String storedVersion = installation.getAppVersion();
        if (!TextUtils.isEmpty(appVersion) && !appVersion.equals(storedVersion)) {
            return true;
        }
        return false;
    }

    /**
     * check the installation information to makes sure if it is a new installed
     * app or a updated app
     */
    void checkInstallation(Context context) {
        // Branches on isTransient and isNewlyCreated. Transient and not newly created is saved as
        // new. Transient and newly created is looked up on the server. Not transient but newly
        // created is resaved only if the app version changed. The fourth case is only logged.
        LASInstallation installation = LASInstallation.getCurrentInstallation();

        if ((installation.isTransient()) && !installation.isNewlyCreated()) {
            saveNewInstallation(installation);
        } else if (installation.isTransient()) {
            checkExistingInstallation(installation);
        } else if (installation.isNewlyCreated()) {
            handleAppUpdate(hasAppVersionChanged(context));
        } else {
            LASLog.debugLogger.error(TAG, "unknown error occurs with installation");
        }
    }

    /**
     * save the installation as a new record
     */
    private void saveNewInstallation(LASInstallation installation) {
        LASLog.debugLogger.debug(TAG, "the application is new installed");
        LASInstallationManager.saveInBackground(installation);
    }

    /**
     * check the saved installation, it may have been deleted on the server
     * while it still exists locally.
     */
    private void checkExistingInstallation(final LASInstallation installation) {
        LASLog.debugLogger.debug(TAG, "the application may be installed before");
        // On success, the local device token and GCM push type are carried onto the fetched record
        // before saving it. Error code 101 clears the local installation and saves a new one. Any
        // other error leaves everything as it is.
        LASInstallationManager.getInBackground(installation, new GetCallback() {

            @Override
            public void done(LASObject object, LASException exception) {
                if (exception == null) {
                    LASInstallation fetched = (LASInstallation)object;
                    if (installation.hasDeviceToken()) {
                        fetched.setDeviceToken(installation.getDeviceToken());
                        //ensure the push type
                        fetched.setGcmPushType();
                    }
                    LASInstallationManager.saveInBackground(fetched);
                } else if (exception.getCode() == 101) {
                    // ensure the installation has been deleted on server
                    LASInstallation.clearInstallation();
                    saveNewInstallation(LASInstallation.getCurrentInstallation());
                }
            }
        });
    }

    /**
     * read the sender id from the <meta-data> element
     * with the name "com.teltavo.push.gcm_sender_id"
     *
     * @return sender id
     */
    final String getSenderId() {
        // Returns null when there is no metadata, or when the value is missing or lacks the "id:"
        // prefix.
        Bundle metaData = ManifestInfo.getApplicationMetaData(context);
        if (null == metaData) {
            return null;
        }

        String senderIdObj = metaData.getString("com.teltavo.push.gcm_sender_id");
        if (LASUtils.isNotNullAndNotEmpty(senderIdObj) && senderIdObj.startsWith("id:")) {
            // Strips the 3-character prefix, so "id:111,222" gives "111,222".
            String senderId = senderIdObj.substring(3);
            String[] manifestIds = senderId.split(",");
            Set<String> configIds = LASConfig.getSenderIds();
            StringBuilder sb = new StringBuilder(senderId);
            // Sender ids from LASConfig that are not in the manifest list are appended, each after
            // a comma.
            for (String id: configIds) {
                if (!Arrays.asList(manifestIds).contains(id)) {
                    sb.append(",").append(id);
                }
            }
            LASLog.debugLogger.info(TAG, "using sender id " + sb.toString());
            return sb.toString();
        } else if (LASUtils.isNotNullAndNotEmpty(senderIdObj)) {
            LASLog.e(TAG,
                    "\"Found com.teltavo.push.gcm_sender_id<meta-data> element with value \\\"\""
                            + senderIdObj.toString()
                            + "\"\\\", but the value is missing the expected \\\""
                            + "id:" + "\\\" "
                            + "\" + \"prefix.\")");
        }

        return null;
    }

    /**
     * Returns the stored registration id, or an empty string if there is none
     * or it is outdated.
     *
     * @return return stored registration id.
     */
    private String getStoredRegistrationId(Context context) {
        // The token is reused only if the app version and sender id digest match the values
        // RegisterSaveCallback stored after the last successful save.
        LASInstallation installation = LASInstallation.getCurrentInstallation();
        String deviceToken = installation.getDeviceToken();
        if (TextUtils.isEmpty(deviceToken)) {
            LASLog.debugLogger.info(TAG, "Registration not found.");
            return "";
        }

        // because it may be changed by application update
        String registeredVersion = PreferencesUtils.getString(context, LASConfig.getPreferencesName(),
                "gcm_appVersion", null);
        String currVersion = ManifestInfo.getAppVersion(context);
        // registeredVersion is null when nothing was stored, so this counts as a change.
        if (!currVersion.equals(registeredVersion)) {
            LASLog.i(TAG, "App version has changed.");
            return "";
        }

        // it should be registered by current sender id.
        String registeredSenderId = PreferencesUtils.getString(context,
                LASConfig
                .getPreferencesName(), "gcm_senderId", null);
        // Preferences hold the MD5 of the sender id, so the current id is hashed before comparing.
        if (!Md5.encode(getSenderId()).equals(registeredSenderId)) {
            LASLog.i(TAG, "Sender id has changed.");
            return "";
        }

        return deviceToken;
    }

    /**
     * Check the device to make sure it has the Google Play Services APK.
     * If it doesn't, logs the reason.
     */
    private boolean checkPlayServices(Context context) {
        // Any exception from the availability check is treated as an unsupported device.
        try {
            int resultCode = GooglePlayServicesUtil
                    .isGooglePlayServicesAvailable(context);
            if (resultCode == ConnectionResult.SUCCESS) {
                return true;
            } else {
                if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                    LASLog.i(TAG, "Please download Google Play Services APK.");
                } else {
                    LASLog.i(TAG, "This device is not supported.");
                }
                return false;
            }
        } catch (Exception e) {
            LASLog.i(TAG, "This device is not supported.");
            return false;
        }
    }

    /**
     * Registers the application with GCM servers asynchronously.
     */
    private void registerInBackground() {
        // Registration does network I/O, so it runs in an AsyncTask rather than on the calling
        // thread.
        RegisterTask task = new RegisterTask(this);
        task.execute(null, null, null);
    }

}
