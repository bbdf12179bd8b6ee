/*
 * Gives tests static switches over the library's global configuration. They can repoint the
 * `LASConfig` server URLs, run setup with or without the ready and long-timeout flags, toggle
 * debug logging, analytics and dummy requests, and wipe the current user, installation and
 * passport from memory and disk. Four static fields are shared state read by `addAuthHeaders`:
 * `masterKey`, `sessionToken`, `masterKeyEnabled` and `initialized`. Master-key headers therefore
 * appear only after `init` or `initialize` sets `initialized`, `setMasterKey` supplies values, and
 * `enableMasterKey` is called, in any order.
 */
package com.teltavo;

import android.content.Context;
import android.text.TextUtils;

import com.teltavo.callback.GetCallback;
import com.teltavo.callback.SaveCallback;
import com.teltavo.external.social.common.AuthType;
import com.teltavo.utils.FileHandles;
import com.teltavo.utils.PreferencesUtils;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

import unnamed.AbstractCommand;
import unnamed.DiskCache;
import unnamed.SaveOptions;

/**
 * Helpers for tests.
 */
public final class TestUtils {
    private static String masterKey;
    private static String sessionToken;
    private static boolean masterKeyEnabled;
    /**
     * Written only by `init(context, id, key, ready)`, which copies `ready`, and by `initialize`,
     * which sets true. `dummyInit` leaves it unchanged.
     */
    private static boolean initialized;
    private static boolean dummyRequestEnabled;

    public final static String BUILD_VERSION = "15052701";

    private TestUtils() {
    }

    static void markReady() {
        // Sets a global flag on `AbstractCommand`, so it affects every command created afterwards,
        // not just one test.
        AbstractCommand.useLongTimeout = true;
    }

    public static void testContext(Context context) {
        LASConfig.setContext(context);
    }

    public static void linkUser(LASUser user, AuthType authType, JSONObject authData, SaveCallback callback) {
        LASUserManager.linkWithAuthData(user, authType, authData, callback);
    }

    /**
     * Sets all three endpoints, whereas `useCube` below sets only the REST and analytics URLs and
     * leaves `cloudUrl` as it was.
     */
    public static void useDevEnv() {
        useRestServer("http://apidev.backend.example/2.0");
        useAnalyticsServer("http://apidev.backend.example/2.0/analytics/at");
        useFileServer("http://csdev.backend.example/2.0");
    }

    public static void useCube() {
        useRestServer("https://api.altcloud.example/2.0");
        useAnalyticsServer("https://api.altcloud.example/2.0/analytics/at");
    }

    public static void useUatEnv() {
        useRestServer("http://apiuat.backend.example/2.0");
        useAnalyticsServer("http://apiuat.backend.example/2.0/analytics/at");
        useFileServer("http://csuat.backend.example/2.0");
    }

    public static void useHttp() {
        useRestServer(LASConfig.apiUrl.replaceFirst("https", "http"));
        useAnalyticsServer(LASConfig.analyticsUrl.replaceFirst("https", "http"));
        useFileServer(LASConfig.cloudUrl.replaceFirst("https", "http"));
    }

    public static void useRestServer(final String restServerUrl) {
        LASConfig.apiUrl = restServerUrl;
    }

    public static void useAnalyticsServer(final String analyticsServerUrl) {
        LASConfig.analyticsUrl = analyticsServerUrl;
    }

    public static void useFileServer(String fileServerUrl) {
        LASConfig.cloudUrl = fileServerUrl;
    }

    /**
     * Unlike `initialize`, this does not call `markReady`. With `ready` false it also leaves
     * `initialized` false, so `addAuthHeaders` adds nothing.
     */
    public static void init(
            Context context, String applicationId, String clientKey, boolean ready) {
        LASConfig.setup(context, applicationId, clientKey, ready);
        initialized = ready;
        debug();
    }

    public static void initialize(
            Context context, String applicationId, String clientKey) {
        LASConfig.setup(context, applicationId, clientKey, true);
        markReady();
        initialized = true;
        debug();
    }

    /**
     * Passes "1" as both application id and client key with `ready` true, but does not set
     * `initialized` or enable debug logging.
     */
    public static void dummyInit(Context context) {
        LASConfig.setup(context, "1", "1", true);
    }

    public static void disableAnalytics() {
        LASAnalytics.setAnalyticsEnabled(false);
    }

    public static void enableAnalytics() {
        LASAnalytics.setAnalyticsEnabled(true);
    }

    public static void debug() {
        LASLog.debugEnabled = true;
    }

    /**
     * Only stores the values. They reach requests only through `addAuthHeaders`, once
     * `enableMasterKey` and an init call have also run.
     */
    public static void setMasterKey(String masterKey, String sessionToken) {
        TestUtils.masterKey = masterKey;
        TestUtils.sessionToken = sessionToken;
    }

    public static void enableMasterKey() {
        TestUtils.masterKeyEnabled = true;
    }

    public static void disableMasterKey() {
        TestUtils.masterKeyEnabled = false;
    }

    public static void useDummyRequest() {
        TestUtils.dummyRequestEnabled = true;
    }

    public static void disableDummyRequest() {
        TestUtils.dummyRequestEnabled = false;
    }

    public static boolean isDummyRequestEnabled() {
        return TestUtils.dummyRequestEnabled;
    }

    /**
     * The map must be mutable, and `put` overwrites any existing value under the same key. For
     * example, with `initialized` and `masterKeyEnabled` both true, `masterKey` "k" and an empty
     * `sessionToken`, only the X-LAS-MasterKey header is added.
     */
    public static void addAuthHeaders(Map<String, String> headers) {
        if (!initialized) {
            return;
        }

        if (masterKeyEnabled) {
            // `TextUtils.isEmpty` treats null and "" alike, so an unset key or token is simply
            // skipped.
            if (!TextUtils.isEmpty(masterKey)) {
                headers.put("X-LAS-MasterKey", masterKey);
            }
            if (!TextUtils.isEmpty(sessionToken)) {
                headers.put("X-LAS-Session-Token", sessionToken);
            }
        }
    }

    /////////////////////////////////////////////////////////
    //
    // Methods that manipulate the current user for testing
    //
    /////////////////////////////////////////////////////////

    public static void clearCurrentUserFromMemory() {
        LASUser.resetCurrentUser();
    }


    /////////////////////////////////////////////////////////
    //
    // Methods that manipulate the current installation for testing
    //
    /////////////////////////////////////////////////////////

    public static void clearCurrentInstallationFromMemory() {
        LASInstallation.resetCurrentInstallation();
    }


    /////////////////////////////////////////////////////////
    //
    // Methods that manipulate the current passport for testing
    //
    /////////////////////////////////////////////////////////

    public static void clearCurrentPassportFromMemory() {
        LASPassport.forgetCurrentPassport();
    }

    public static File getLASCacheDir(String name) {
        return LASConfig.getCacheFileHandle(name).getFile();
    }

    public static void saveUserToDisk(LASUser user) {
        user.persistCurrentUser();
    }

    public static void logOutPassport() {
        LASPassport.clearCurrentPassport();
    }

    /**
     * Creates the directory tree first when it does not exist. The cache is built with the same 2
     * MiB figure as the payment cache but with 5 instead of 500 as the last argument.
     */
    public static DiskCache getTestCacheStore(java.io.File directory) {
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return new DiskCache(FileHandles.absolute(directory), 2 * 1024 * 1024, 5);
    }

    public static JSONObject toJsonObjectForSaving(LASObject object) {
        return object.encode(SaveOptions.defaults());
    }

    /**
     * Installation state lives in three places, and each is cleared in turn: the in-memory current
     * installation, the "currentInstallation" file in the internal directory, and the
     * "installationId" preference.
     */
    public static void clearInstallationFromDataAndMemory() {
        clearCurrentInstallationFromMemory();
        FileHandles.absolute(LASConfig.getInternalDirectory(), "currentInstallation").delete();
        PreferencesUtils.remove(LASConfig.getApplicationContext(),
                LASConfig.getPreferencesName(), "installationId");
    }

    public static void clearInstallationFromSDCard() {
        FileHandles.sdcard(LASInstallation.getInstallFileName()).delete();
    }

    public static void clearAllLocalData() {
        clearCurrentInstallationFromMemory();
        LASConfig.clearCaches();
    }

    /**
     * Removes everything under the internal and cache directories plus the application id file.
     * The preferences entry that `clearInstallationFromDataAndMemory` removes is not touched here.
     */
    public static void uninstall() {
        clearCurrentInstallationFromMemory();

        LASConfig.getInternalDirectory().deleteChildren();
        LASConfig.getCacheDirectory().deleteChildren();

        LASConfig.getApplicationIdFile().delete();
    }

    /**
     * Clears local data first, then writes the current application id to both the application id
     * file and the SD card cache file. `getFileAppId` and `getFileHdnAppId` read back from the
     * internal directory and the SD card.
     */
    public static void init() {
        clearAllLocalData();
        LASConfig.getApplicationIdFile().writeString(LASConfig.getApplicationId());
        LASConfig.getSdCardCacheFile().writeString(LASConfig.getApplicationId());
    }

    public static boolean isInstallationIdMatchesDisk(LASInstallation installation) {
        return installation.isNewlyCreated();
    }

    public static void findByInstallationId(LASInstallation installation, GetCallback<LASInstallation> callback) {
        LASInstallationManager.getInBackground(installation, callback);
    }

    public static void setSDKVersion(String sdkVersion) {
        LASConfig.sdkVersion = sdkVersion;
    }

    public static void clearAnalyticsCache() {
        AnalyticsEvent.clearCache();
    }

    /**
     * Notifies every listener registered on the eventually job, which includes
     * `PaymentEvent.onEvent` once that class's static initializer has run.
     */
    public static void pushAnalyticsData() {
        LASConfig.getEventuallyJob().notifyListeners();
    }

    public static String getFileAppId() {
        return FileHandles.absolute(LASConfig.getInternalDirectory(), "applicationId").readString();
    }

    public static String getFileHdnAppId() {
        return FileHandles.sdcard(LASConfig.getCacheFileName()).readString();
    }

    public static boolean isDebug() {
        return LASLog.debugEnabled;
    }
}
