package com.teltavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.teltavo.callback.ConfigCallback;
import com.teltavo.callback.GetCallback;
import com.teltavo.callback.SaveCallback;
import com.teltavo.exception.LASException;
import com.teltavo.utils.FileHandles;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import standin.StandInServer;

/** J1: LASConfig.initialize. */
public class StartTest extends SdkTestBase {

    @After
    public void forgetConfig() {
        LASCloudConfig.clearCurrent();
    }

    /** Waits until the start's GCM registration has saved the current installation. */
    static LASInstallation savedInstallation() {
        final LASInstallation installation = LASInstallation.getCurrentInstallation();
        // The installation counts as saved once it has an object id and no unsaved changes.
        waitFor(() -> installation.getObjectId() != null && !installation.isDirty());
        return installation;
    }

    static boolean hasNewUser(List<Map<String, Object>> uploads) {
        for (Map<String, Object> body : uploads) {
            // Any upload whose NewUser entry is a non-empty list counts as a first-boot report.
            if (body.get("NewUser") instanceof List && !((List<?>) body.get("NewUser")).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    static <T extends LASObject> GetCallback<T> getInto(final Result<T> r) {
        return new GetCallback<T>() {
            @Override
            public void done(T object, LASException e) {
                r.set(object, e);
            }
        };
    }

    static SaveCallback saveInto(final Result<Void> r) {
        return new SaveCallback() {
            @Override
            public void done(LASException e) {
                r.set(null, e);
            }
        };
    }

    @Test
    public void firstStartSavesInstallationWithTokenSendsFirstBootAndFetchesConfig() {
        // Lets the start made in setUp finish before the app is uninstalled.
        savedInstallation();
        // A reinstall on a device with an SD card: the next start is a first start.
        TestUtils.uninstall();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Set before the restart, so the config fetched during the start contains the greeting.
        server.setConfig("greeting", "hello");
        LASConfig.initialize(app, APP_ID, CLIENT_KEY);

        waitFor(() -> "hello".equals(LASCloudConfig.getCurrentCloudConfig().getString("greeting", null)));
        LASInstallation installation = savedInstallation();
        // The start registered for push and stored the token on the installation.
        assertEquals("gcm-token-1234", installation.getDeviceToken());
        waitFor(() -> hasNewUser(server.recorded("analytics")));

        Result<LASInstallation> fetched = new Result<>();
        // A separate object holding only the id, so the checks read what the server stored rather
        // than the local copy.
        LASInstallation copy = LASObject.createWithoutData(LASInstallation.class, installation.getObjectId());
        LASInstallationManager.fetchInBackground(copy, getInto(fetched));
        assertEquals("gcm-token-1234", fetched.get().getDeviceToken());
        assertEquals("gcm", copy.getString("pushType"));
        assertEquals(installation.getInstallationId(), copy.getInstallationId());
    }

    @Test
    public void changedAppIdClearsCaches() {
        // The old installation id and a stored config file are recorded first, so the restart can
        // be shown to discard them.
        String oldId = savedInstallation().getInstallationId();
        server.setConfig("greeting", "hello");
        final Result<LASCloudConfig> config = new Result<>();
        LASCloudConfigManager.getInBackground(new ConfigCallback() {
            @Override
            public void done(LASCloudConfig c, LASException e) {
                config.set(c, e);
            }
        });
        config.get();
        FileHandles.FileHandle configFile = FileHandles.absolute(LASConfig.getInternalDirectory(), "currentConfig");
        assertTrue(configFile.exist());

        // The app starts in a new process with another app id (and that app's server).
        StandInServer other = new StandInServer("otherAppId", CLIENT_KEY, MASTER_KEY);
        try {
            pointAt("http://127.0.0.1:" + other.start(0) + "/2.0");
            // Clearing the in-memory copies acts like a new process, so initialize has to read the
            // stored state and notice the changed app id.
            TestUtils.clearCurrentInstallationFromMemory();
            LASCloudConfig.clearCurrent();
            LASConfig.initialize(app, "otherAppId", CLIENT_KEY);

            assertFalse(configFile.exist());
            // The greeting lived on the first server and in the deleted file, so the new app has
            // none.
            assertNull(LASCloudConfig.getCurrentCloudConfig().getString("greeting", null));
            LASInstallation installation = savedInstallation();
            // A fresh installation id, and a NewUser report to the new server, show that the app
            // was treated as newly installed.
            assertNotEquals(oldId, installation.getInstallationId());
            waitFor(() -> hasNewUser(other.recorded("analytics")));
        } finally {
            other.stop();
        }
    }
}
