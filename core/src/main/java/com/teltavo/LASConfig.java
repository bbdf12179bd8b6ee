/*
 * Holds the SDK's process-wide settings and runs its start-up. setup validates and stores the
 * application id, client key and application context, initialises the request, object and
 * bootstrap layers, then compares the stored application id with the new one to decide whether to
 * wipe cached state. The directory helpers build every file location from the stored context, so
 * they and checkInitialized need setup or setContext to have run first. Unless analytics is
 * disabled, setup ends by registering for push, starting the analytics hub and refreshing the
 * cloud config, which is dropped first when the app version changed.
 */
package com.teltavo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.teltavo.exception.LASExceptionHandler;
import com.teltavo.utils.FileHandles;
import com.teltavo.utils.FileUtils;
import com.teltavo.utils.ManifestInfo;
import com.teltavo.utils.PreferencesUtils;
import com.teltavo.utils.Validator;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AnalyticsEventHub;
import unnamed.GcmRegistrar;
import unnamed.RequestManager;
import unnamed.SdkBootstrap;

/**
 * Provide basic config setup like sdk version, context, api url base etc.
 */
public final class LASConfig {
  public static final int LOG_LEVEL_VERBOSE = 2;
  public static final int LOG_LEVEL_DEBUG = 3;
  public static final int LOG_LEVEL_INFO = 4;
  public static final int LOG_LEVEL_WARNING = 5;
  public static final int LOG_LEVEL_ERROR = 6;
  /**
   * Integer.MAX_VALUE sits above every other level constant, and this is the default held in
   * logLevel.
   */
  public static final int LOG_LEVEL_NONE = Integer.MAX_VALUE;
  private static final Object lock = new Object();
  /**
   * Replaced with a fresh hub on each setup that keeps analytics on; the initial instance is used
   * until then.
   */
  public static AnalyticsEventHub eventuallyJob = new AnalyticsEventHub();
  static String apiUrl = "https://api.platform.example/2.0";
  static String cloudUrl = "https://cs.platform.example/2.0";
  static String analyticsUrl = "https://api.platform.example/2.0/ana/at";
  static String sdkVersion = "0.5";
  /**
   * Milliseconds: 60 * 60 * 1000 = 3,600,000, that is one hour.
   */
  static long sessionTimeout = 60 * 60 * 1000;
  public static Handler mainHandler;
  private static String fileNamePrefix = ".app_";
  private static String applicationIdFileName = "applicationId";
  private static int logLevel = LOG_LEVEL_NONE;
  private static String applicationId;
  private static String clientKey;
  private static Context appContext;
  private static ScheduledExecutorService scheduler;
  /**
   * Insertion-ordered and free of duplicates; the synchronized wrapper guards single calls, but
   * callers iterating the set returned by getSenderIds must synchronize on it themselves.
   */
  private static Set<String> senderIds = Collections.synchronizedSet(new LinkedHashSet<String>());
  public static final String EXTRA_PROMOTE = "com.teltavo.extra.promote";
  static boolean initialized = false;

  private LASConfig() {
  }

  public static void initialize(Context applicationContext, String appId, String clientKey) {
    // Analytics, push registration and the cloud config refresh are all enabled from this entry
    // point.
    setup(applicationContext, appId, clientKey, false);
  }

  static void setContext(Context context) {
    // Stores only the context, which is enough for checkInitialized and the directory helpers to
    // pass without the rest of setup.
    appContext = context.getApplicationContext();
  }

  static void setup(Context applicationContext, String appId, String clientKey,
                    boolean disableAnalytics) {
    Validator.assertNotNull(applicationContext, "Context", false);
    Validator.assertNotNull(appId, "ApplicationId", false);
    Validator.assertNotNull(clientKey, "ClientKey", false);
    applicationId = appId;
    LASConfig.clientKey = clientKey;
    appContext = applicationContext.getApplicationContext();
    mainHandler = new Handler(Looper.getMainLooper());
    RequestManager.init(appContext);
    LASObject.registerDefaultSubclasses();
    SdkBootstrap.init();
    // Runs after the id and context are stored, because it reads applicationId and builds file
    // paths through checkInitialized.
    checkApplicationId();
    // With analytics disabled the method returns here, so push registration, the analytics hub and
    // the cloud config refresh are all skipped.
    if (disableAnalytics) {
      LASAnalytics.setAnalyticsEnabled(false);
      return;
    } else {
      GcmRegistrar.register(applicationContext);
      eventuallyJob = new AnalyticsEventHub();
      eventuallyJob.trackEvent();
      eventuallyJob.notifyListeners();
    }
    refreshCloudConfig();
  }

  private static void initAnalytics() {
    LASAnalytics.trackFirstBoot(appContext);
  }

  private static void checkApplicationId() {
    FileHandles.FileHandle checkApplicationIdFile = getApplicationIdFile();
    if (checkApplicationIdFile.exist()) {
      String storedApplicationId = checkApplicationIdFile.readString();
      // A mismatch wipes every cache and records a first boot, so state cached under another
      // application id is not reused.
      if (!applicationId.equals(storedApplicationId)) {
        clearCaches();
        initAnalytics();
      }
    } else {
      // With no internal record the SD card copy decides, and a missing SD copy also counts as a
      // first run; with neither an internal file nor an SD card, nothing is cleared.
      if (FileUtils.isSDCardEnabled()) {
        FileHandles.FileHandle cacheFile = getSdCardCacheFile();
        if (cacheFile.exist()) {
          String storedApplicationId = cacheFile.readString();
          if (!applicationId.equals(storedApplicationId)) {
            clearCaches();
            initAnalytics();
          }
        } else {
          clearCaches();
          initAnalytics();
        }
      }
    }

    // always store the current application id
    if (FileUtils.isSDCardEnabled()) {
      getSdCardCacheFile().writeString(applicationId);
    }
    // Written after any clearCaches, which deletes the internal directory's children including
    // this file, so the id is there for the next start.
    checkApplicationIdFile.writeString(applicationId);

  }

  static String getCacheFileName() {
    checkInitialized();
    // For a package org.sample.app the name is .app_org.sample.app.
    return fileNamePrefix + getApplicationContext().getPackageName();
  }

  static FileHandles.FileHandle getSdCardCacheFile() {
    // getSdCardDirectory returns null without an SD card, so callers check
    // FileUtils.isSDCardEnabled first.
    return FileHandles.absolute(getSdCardDirectory(), getCacheFileName());
  }

  static FileHandles.FileHandle getApplicationIdFile() {
    return FileHandles.absolute(getInternalDirectory(), applicationIdFileName);
  }

  static void clearCaches() {
    getInternalDirectory().deleteChildren();
    getCacheDirectory().deleteChildren();
    LASInstallation.clearInstallation();
    if (FileUtils.isSDCardEnabled()) {
      getSdCardCacheFile().delete();
    }
    PreferencesUtils.clear(appContext, getPreferencesName());
  }

  public static void setSenderId(String senderId) {
    senderIds.add(senderId);
  }

  public static Set<String> getSenderIds() {
    return senderIds;
  }

  private static void refreshCloudConfig() {
    // A changed app version discards both the cached file and the in-memory copy, so
    // getCurrentCloudConfig cannot hand back the old values before the fetch completes.
    if (isAppVersionChanged(appContext)) {
      LASCloudConfig.deleteFromDisk();
      LASCloudConfig.clearCurrent();
    }
    // this is done regardless of app version change
    LASCloudConfigManager.getInBackground();
  }

  private static boolean isAppVersionChanged(Context context) {
    LASInstallation installation = LASInstallation.getCurrentInstallation();
    // A transient installation is never treated as a version change.
    if (installation.isTransient()) {
      return false;
    }
    String appVersion = ManifestInfo.getAppVersion(context);
    String installationVersion = installation.getAppVersion();
    // An empty manifest version counts as unchanged; otherwise manifest 1.2 against stored 1.1
    // gives true, and so does a stored null.
    return !TextUtils.isEmpty(appVersion) && !appVersion.equals(installationVersion);
  }

  public static int getLogLevel() {
    return logLevel;
  }

  public static void setLogLevel(int level) {
    logLevel = level;
  }

  public static boolean isSupportedType(Object value) {
    return value instanceof JSONObject || value instanceof JSONArray || value instanceof String
            || value instanceof Number || value instanceof Boolean
            || value == JSONObject.NULL
            || value instanceof LASObject
            || value instanceof LASACL
            || value instanceof LASFile
            || value instanceof LASGeoPoint || value instanceof Date || value instanceof byte[]
            || value instanceof List<?> || value instanceof Map<?, ?>
            || value instanceof LASRelation;
  }

  static boolean isContainerType(Object value) {
    // Narrower than isSupportedType: only values that hold other values, leaving out strings,
    // numbers, files, dates and byte arrays.
    return value instanceof JSONObject || value instanceof JSONArray || value instanceof LASACL
            || value instanceof LASGeoPoint || value instanceof List<?>
            || value instanceof Map<?, ?>;
  }

  public static Context getApplicationContext() {
    return appContext;
  }

  public static String getApplicationId() {
    return applicationId;
  }

  public static String getClientKey() {
    return clientKey;
  }

  /**
   * Gets the name of the file that contains settings that are persisted across process invocations.
   *
   */
  public static String getPreferencesName() {
    return "LASConfig";
  }

  //region File
  static FileHandles.FileHandle getSdCardDirectory() {
    if (!FileUtils.isSDCardEnabled()) {
      return null;
    }
    // .LAS directory on the SD card
    FileHandles.FileHandle sdCardFileHandle = FileHandles.sdcard(".LAS");
    sdCardFileHandle.mkDirs();
    return FileHandles.synchronizedHandle(sdCardFileHandle);
  }

  static synchronized FileHandles.FileHandle getInternalDirectory() {
    checkInitialized();
    // Mode 0 is Context.MODE_PRIVATE; the handle is wrapped so its operations are synchronized.
    return FileHandles.synchronizedHandle(FileHandles.absolute(appContext.getDir("LAS", 0)));
  }

  /**
   * Gets a directory to use for storing files that can be deleted to free up space.
   *
   */
  static synchronized FileHandles.FileHandle getCacheDirectory() {
    checkInitialized();
    // Unlike the internal directory, this one sits under the system cache directory, which the
    // platform may clear to free space.
    FileHandles.FileHandle cacheDir = FileHandles.absolute(new File(appContext.getCacheDir(), "LAS"));
    cacheDir.mkDirs();
    return FileHandles.synchronizedHandle(cacheDir);
  }

  static synchronized FileHandles.FileHandle getFileHandle(String path) {
    FileHandles.FileHandle fileHandle = FileHandles.absolute(getInternalDirectory(), path);
    fileHandle.mkDirs();
    return fileHandle;
  }

  static FileHandles.FileHandle getCacheFileHandle(String path) {
    checkInitialized();
    FileHandles.FileHandle fileHandle = FileHandles.absolute(getCacheDirectory(), path);
    fileHandle.mkDirs();
    return fileHandle;
  }

  //endregion

  //region Initialized

  static void checkInitialized() {
    // Only appContext is checked, so an earlier setContext alone also satisfies it.
    if (appContext == null) {
      throw LASExceptionHandler.contextNotInit();
    }
  }

  //endregion

  static ScheduledExecutorService getScheduler() {
    // Created lazily under lock so that concurrent first calls share one single-thread scheduler.
    synchronized (lock) {
      if (scheduler == null) {
        scheduler = Executors.newScheduledThreadPool(1);
      }
      return scheduler;
    }
  }

  public static String getApiUrl() {
    // The slash is appended on each call, giving .../2.0/; a trailing slash in apiUrl would be
    // doubled.
    return apiUrl + "/";
  }

  public static String getCloudUrl() {
    return cloudUrl + "/";
  }

  public static String getAnalyticsUrl() {
    return analyticsUrl;
  }

  public static AnalyticsEventHub getEventuallyJob() {
    return eventuallyJob;
  }

  public interface ConfigVersion {
    /**
     * Interface fields are implicitly static final; because sdkVersion is not final, this copies
     * its value when the interface is initialised, and later changes to sdkVersion are not seen
     * here.
     */
    String version = sdkVersion;
  }
}
