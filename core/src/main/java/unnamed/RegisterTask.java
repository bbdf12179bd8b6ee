/*
 * Runs GCM registration off the main thread. doInBackground registers with the combined sender id,
 * puts the returned token and the GCM push type on the current installation, and saves it with a
 * RegisterSaveCallback; onPostExecute then logs the resulting message.
 */
package unnamed;

import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.teltavo.LASInstallation;
import com.teltavo.LASInstallationManager;
import com.teltavo.LASLog;

class RegisterTask extends AsyncTask<Void, Void, String> {

        final GcmRegistrar owner;

        RegisterTask(GcmRegistrar owner) {
            this.owner = owner;
        }


        /**
         * Creates the GoogleCloudMessaging instance only when the owner has none yet. Any
         * exception, including a failed register call, still saves the current installation, but
         * without a new token and without the callback, so the preference values are not updated.
         */
        protected String registerDevice(Void... params) {
            String msg = "";
            try {
                if (owner.gcm == null) {
                    owner.gcm = GoogleCloudMessaging
                            .getInstance(owner.context);
                }
                String senderId = owner.getSenderId();
                owner.registrationId = owner.gcm.register(senderId);
                msg = "Device registered, registration ID=" +
                        owner.registrationId + ", using sender id " + senderId;

                LASInstallation installation = LASInstallation
                        .getCurrentInstallation();
                installation.setDeviceToken(owner.registrationId);
                installation.setGcmPushType();
                LASInstallationManager.saveInBackground(installation,
                        new RegisterSaveCallback(this, senderId));
            } catch (Exception ex) {
                msg = "Error :" + ex.getMessage();
                LASInstallationManager.saveInBackground(LASInstallation
                        .getCurrentInstallation());
            }
            return msg;
        }


        protected void logResult(String msg) {
            LASLog.i(GcmRegistrar.TAG, "gcm register msg: " + msg);
        }

        @Override
        protected String doInBackground(Void... params) {
            return registerDevice(params);
        }

        @Override
        protected void onPostExecute(String msg) {
            logResult(msg);
        }
    }
