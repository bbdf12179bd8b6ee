/*
 * Finishes GCM registration bookkeeping. After the installation holding the new device token is
 * saved without error, it stores the current app version and the MD5 of the sender id in
 * preferences. These are the two values GcmRegistrar compares before reusing a stored token.
 */
package unnamed;

import com.teltavo.LASConfig;
import com.teltavo.callback.SaveCallback;
import com.teltavo.exception.LASException;
import com.teltavo.utils.ManifestInfo;
import com.teltavo.utils.Md5;
import com.teltavo.utils.PreferencesUtils;

class RegisterSaveCallback extends SaveCallback {
        final RegisterTask task;
        final String senderId;

        RegisterSaveCallback(RegisterTask task, String senderId) {
            this.task = task;
            this.senderId = senderId;
        }


        @Override
        public void done(LASException exception) {
            // On failure, the stored preference values are left as they were.
            if (exception == null) {
                String currVersion = ManifestInfo.getAppVersion(LASConfig.getApplicationContext());

                PreferencesUtils.putString(LASConfig.getApplicationContext(), LASConfig.getPreferencesName(),
                        "gcm_appVersion", currVersion);
                PreferencesUtils.putString(LASConfig.getApplicationContext(), LASConfig.getPreferencesName(),
                        "gcm_senderId", Md5.encode(senderId));
            }
        }
    }
