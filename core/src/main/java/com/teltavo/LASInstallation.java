/*
 * Models the device's installation record as a LASObject under the class name _Installation, with
 * one process-wide current instance filled with device, app, time zone and channel fields.
 * getCurrentInstallation first returns the cached instance, then tries to restore one from the
 * internal currentInstallation file, and otherwise creates a fresh one and runs
 * initializeDefaults. The installation id lives in shared preferences, in an sdcard install file
 * and on the object; resolveInstallationId reads them in that order and writes the result back.
 * After each server merge the current instance is saved to the internal file and, when an sdcard
 * is available, to a Base64 JSON copy that getCurrentCreatedAt reads.
 */
package com.teltavo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Base64;

import com.teltavo.utils.DeviceInfo;
import com.teltavo.utils.FileHandles;
import com.teltavo.utils.FileUtils;
import com.teltavo.utils.LASUtils;
import com.teltavo.utils.ManifestInfo;
import com.teltavo.utils.PreferencesUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

import unnamed.AddUniqueOperation;
import unnamed.ObjectEncoder;
import unnamed.RemoveOperation;

@LASClassName("_Installation")
public class LASInstallation extends LASObject {

  private static final String TAG = LASInstallation.class.getName();

  /**
   * Returned by getReservedKeys and treated as protected by isProtectedKey; this class writes
   * these keys through setUnchecked.
   */
  private static final List<String> reservedKeys = new ArrayList<String>(
      Arrays.asList("deviceType", "installationId", "channels", "timeZone", "deviceToken",
          "appIdentifier", "appName", "appVersion", "deviceModel", "deviceName",
          "osVersion", "deviceId", "locale", "language", "sdkVersion", "carrierName",
          "downloadChannel"));

  /**
   * Process-wide cache, filled by getCurrentInstallation and cleared by resetCurrentInstallation.
   */
  private static LASInstallation currentInstallation;

  static String getInstallFileName() {
    LASConfig.checkInitialized();
    return ".install_" + LASConfig.getApplicationContext().getPackageName();
  }

  private static String getCurrentInstallationFileName() {
    return ".currentInstallation_" + LASConfig.getApplicationContext().getPackageName();
  }

  private static FileHandles.FileHandle promoteInfoFile;

  public static FileHandles.FileHandle getPromoteInfoFile() {
    // When the sdcard is unavailable, null is returned even if a handle was cached earlier, so
    // callers must check for null.
    if (FileUtils.isSDCardEnabled() && promoteInfoFile != null) {
      return promoteInfoFile;
    }

    if (FileUtils.isSDCardEnabled()) {
      FileHandles.FileHandle handle = FileHandles.absolute(LASConfig.getSdCardDirectory(),
          ".promoteInfos");
      handle.setBase64Type(Base64.DEFAULT);
      promoteInfoFile = FileHandles.synchronizedHandle(handle);
      return promoteInfoFile;
    }

    return null;
  }

  public static LASInstallation getCurrentInstallation() {
    return getCurrentInstallation(LASInstallation.class);
  }

  public static synchronized Date getCurrentCreatedAt() {

    LASInstallation currentInstallation = getCurrentInstallation();

    // An installation not yet saved has no createdAt, so the one stored on the sdcard
    // is used when it belongs to the same installation id.
    if (currentInstallation != null && currentInstallation.getCreatedAt() == null && FileUtils.isSDCardEnabled()) {
      // Reached only while the current installation is unsaved and the sdcard is enabled; a null
      // read yields no date.
      JSONObject currentJson = getCurrentInstallationFile().readJSONObject();
      if (currentJson == null) {
        return null;
      }

      String localInstallationId = currentJson.optString("installationId");
      // If the sdcard copy belongs to a different installation id, its createdAt is ignored and
      // null is returned.
      if (!currentInstallation.getInstallationId().equals(localInstallationId)) {
        return null;
      }
      return LASUtils.stringToDate(currentJson.optString("createdAt"));
    }


    if (currentInstallation != null && currentInstallation.getCreatedAt() != null) {

      // A saved installation returns a copy, so callers cannot change the object's own mutable
      // Date.
      return new Date(currentInstallation.getCreatedAt().getTime());
    }

    return null;
  }

  public static synchronized String getCurrentInstallationId() {
    // getCurrentInstallation resolves the id on both the restore and the create paths, so the id
    // is set by the time it is read here.
    return getCurrentInstallation().getInstallationId();
  }

  public static synchronized String getDownloadChannel() {
    LASInstallation currentInstallation = getCurrentInstallation();
    // A stored downloadChannel takes priority; otherwise the manifest channel is read on each call
    // and is not stored.
    if (currentInstallation.has("downloadChannel")) {
      return currentInstallation.getString("downloadChannel");
    }
    return ManifestInfo.getChannel(LASConfig.getApplicationContext());
  }

  public static synchronized <T extends LASInstallation> T getCurrentInstallation(Class<T> clazz) {
    LASConfig.checkInitialized();

    // The class passed on the first call decides the instance's type; later calls only cast the
    // cached object to clazz.
    if (currentInstallation != null) {
      return clazz.cast(currentInstallation);
    }

    FileHandles.FileHandle currentInstallationFile = FileHandles.absolute(
        LASConfig.getInternalDirectory(), "currentInstallation");
    if (currentInstallationFile.exist()) {
      JSONObject json = currentInstallationFile.readJSONObject();
      // An empty or unreadable file falls through to creating a new installation.
      if (json != null && json.length() > 0) {
        LASInstallation installation = LASInstallation.create(clazz);
        installation.replaceFromServer(json);
        // A restored object only has its id resolved here; its device and app fields are refreshed
        // later, when encode or afterSave runs initializeDefaults.
        installation.resolveInstallationId();
        currentInstallation = installation;
      }
    }

    if (currentInstallation == null) {
      if (clazz != null) {
        currentInstallation = LASInstallation.create(clazz);
      } else {
        currentInstallation = LASInstallation.create(LASInstallation.class);
      }
      currentInstallation.initializeDefaults();
    }

    assert clazz != null;
    return clazz.cast(currentInstallation);
  }

  public static synchronized void clearInstallation() {
    if (FileUtils.isSDCardEnabled()) {
      getInstallFile().delete();
    }

    // Removes the id from the sdcard file, the preferences and the internal file, but the
    // in-memory currentInstallation stays until resetCurrentInstallation is called.
    PreferencesUtils.remove(LASConfig.getApplicationContext(), LASConfig.getPreferencesName(),
        "installationId");

    FileHandles.FileHandle currentInstallationFile = FileHandles.absolute(
        LASConfig.getInternalDirectory(), "currentInstallation");
    currentInstallationFile.delete();
  }

  static synchronized FileHandles.FileHandle getInstallFile() {
    // Holds only the installation id as a string; resolveInstallationId reads it when the
    // preferences have no id.
    return FileHandles.absolute(LASConfig.getSdCardDirectory(), getInstallFileName());
  }

  /**
   * Sdcard copy of the whole installation JSON, written by cacheCurrentInstallation and read by
   * getCurrentCreatedAt.
   */
  static synchronized FileHandles.FileHandle getCurrentInstallationFile() {
    FileHandles.FileHandle handle = FileHandles.absolute(LASConfig.getSdCardDirectory(),
        getCurrentInstallationFileName());
    handle.setBase64Type(Base64.DEFAULT);
    return handle;
  }

  public static LASQuery<LASInstallation> getQuery() {
    return LASQuery.getQuery(LASInstallation.class);
  }

  static void resetCurrentInstallation() {
    currentInstallation = null;
  }

  /**
   * Set to true by cacheCurrentInstallation after each server merge, and by resolveInstallationId
   * when a stored id is adopted into an object that had none.
   */
  private boolean newlyCreated;

  public boolean isNewlyCreated() {
    return newlyCreated;
  }

  public boolean hasDeviceToken() {
    return has("deviceToken");
  }

  /**
   * Sets the push type if it is not empty.
   */
  void setPushType(String pushType) {
    // Empty values are ignored, so an existing pushType is never overwritten with an empty one.
    if (!TextUtils.isEmpty(pushType)) {
      setUnchecked("pushType", pushType);
    }
  }

  public void setGcmPushType() {
    setPushType("gcm");
  }

  public String getDeviceToken() {
    return getString("deviceToken");
  }

  public void setDeviceToken(String deviceToken) {
    if (!TextUtils.isEmpty(deviceToken)) {
      setUnchecked("deviceToken", deviceToken);
    }
  }

  private void resolveInstallationId() {
    LASConfig.checkInitialized();
    Context applicationContext = LASConfig.getApplicationContext();
    if (TextUtils.isEmpty(getInstallationId())) {
      newlyCreated = false;
    }
    // Lookup order is shared preferences, then the sdcard install file, then a newly generated id.
    String installationId = PreferencesUtils.getString(applicationContext,
        LASConfig.getPreferencesName(), "installationId", null);

    if (TextUtils.isEmpty(installationId) && FileUtils.isSDCardEnabled()) {
      FileHandles.FileHandle installFile = getInstallFile();
      if (installFile.exist()) {
        installationId = installFile.readString();
      }
    }

    // Example: if the preferences are empty, the sdcard file holds an id and the object has none,
    // that id is adopted and newlyCreated becomes true. If nothing is stored anywhere, a new id is
    // generated.
    if (TextUtils.isEmpty(installationId)) {
      installationId = LASUtils.getUUID();
    } else if (TextUtils.isEmpty(getInstallationId())) {
      newlyCreated = true;
    }

    // The write is skipped when the object already holds this id.
    if (!installationId.equals(getStoredInstallationId())) {
      setUnchecked("installationId", installationId);
    }

    // The resolved id is written back to the sdcard file and the preferences on every call, which
    // keeps them in step with the object.
    if (FileUtils.isSDCardEnabled()) {
      getInstallFile().writeString(installationId);
    }
    PreferencesUtils.putString(applicationContext, LASConfig.getPreferencesName(),
        "installationId", installationId);
  }

  private void initializeDefaults() {
    // The id comes first, then the time zone, app info, device fields and download channel; each
    // step writes a field only when its value is missing or has changed.
    resolveInstallationId();

    setTimeZone();
    // Update installation with current app info such as version
    setAppInfo();
    setDeviceInfoFields();

    setDownloadChannel();
  }

  @Override
  void applyDefaultACL() {
    super.applyDefaultACL();
  }

  @Override
  public void afterSave() {
    super.afterSave();
    // Defaults are refreshed after every save.
    initializeDefaults();
  }

  private void setDeviceInfoFields() {

    // deviceType is written only once; the other device fields are rewritten whenever the current
    // value differs from the stored one.
    if (!has("deviceType")) {
      setUnchecked("deviceType", "android");
    }

    String deviceModel = DeviceInfo.getDeviceMode();
    // equals is called on the DeviceInfo value, so each of these lookups must return a non-null
    // string.
    if (!deviceModel.equals(getString("deviceModel"))) {
      setUnchecked("deviceModel", deviceModel);
    }

    String deviceId = DeviceInfo.getDeviceId(LASConfig.getApplicationContext());
    if (!deviceId.equals(getString("deviceId"))) {
      setUnchecked("deviceId", deviceId);
    }

    String osVersion = DeviceInfo.getOSVersion();
    if (!osVersion.equals(getString("osVersion"))) {
      setUnchecked("osVersion", osVersion);
    }

    String deviceName = DeviceInfo.getDeviceName();
    if (!deviceName.equals(getString("deviceName"))) {
      setUnchecked("deviceName", deviceName);
    }

    String language = DeviceInfo.getLanguage();
    if (!language.equals(getString("language"))) {
      setUnchecked("language", language);
    }

    String locale = DeviceInfo.getNational();
    if (!locale.equals(getString("locale"))) {
      setUnchecked("locale", locale);
    }

    String carrier = DeviceInfo.getCarrier(LASConfig.getApplicationContext());
    if (!carrier.equals(getString("carrierName"))) {
      setUnchecked("carrierName", carrier);
    }
  }

  private void setDownloadChannel() {
    // A channel already on the object is kept unchanged.
    if (has("downloadChannel")) {
      return;
    }

    if (FileUtils.isSDCardEnabled() && getPromoteInfoFile() != null) {

      // The channel is "promote" when the promote info file lists the current package
      List<String[]> infoList = getPromoteInfoFile().readCSV(",");
      // Without a promote list, the manifest channel is stored as it is.
      if (infoList == null || infoList.isEmpty()) {
        setUnchecked("downloadChannel", ManifestInfo.getChannel(LASConfig.getApplicationContext()));
        return;
      }
      boolean found = false;
      for (int i = 0, size = infoList.size(); i < size; i++) {
        String[] info = infoList.get(i);
        // Only rows with 5 or 6 columns are read, and index 4 holds the package name compared
        // against this app.
        if (info.length != 6 && info.length != 5) {
          continue;
        }
        String channel = info[3];
        String pkg = info[4];
        if (isCurrentPackage(pkg)) {
          setUnchecked("downloadChannel", "promote");
          found = true;
          infoList.remove(i);
          break;
        }
      }
      // With no matching row, the manifest channel is stored only when it is non-empty; otherwise
      // the field stays unset and is looked up again the next time defaults run.
      if (!found && !TextUtils.isEmpty(ManifestInfo.getChannel(LASConfig.getApplicationContext()))) {
        setUnchecked("downloadChannel", ManifestInfo.getChannel(LASConfig.getApplicationContext()));
      }
    } else {
      setUnchecked("downloadChannel", ManifestInfo.getChannel(LASConfig.getApplicationContext()));
    }
  }

  private boolean isCurrentPackage(String pkg) {
    return LASConfig.getApplicationContext().getPackageName().equals(pkg);
  }

  boolean isSdkVersionCurrent() {
    if (!has("sdkVersion")) {
      return false;
    }
    // A missing key counts as outdated, so setAppInfo writes LASConfig.sdkVersion.
    return LASConfig.sdkVersion.equals(getString("sdkVersion"));
  }

  void addChannel(String channel) {
    addUniqueValue("channels", channel);
  }

  void removeChannel(String channel) {
    applyOperation("channels", new RemoveOperation(Collections.singletonList(channel)));
  }

  private void addUniqueValue(String key, Object value) {
    // AddUnique: subscribing again keeps the channel once
    applyOperation(key, new AddUniqueOperation(Collections.singletonList(value)));
  }

  private void setCollectionField(String key, Collection<?> container) {
    applyOperation(key, new AddUniqueOperation(container));
  }

  private void setAppInfo() {
    String versionName = "";
    PackageManager packageManager = LASConfig.getApplicationContext().getPackageManager();
    String packageName = LASConfig.getApplicationContext().getPackageName();
    // The three app fields are each written only when non-empty and different. A
    // NameNotFoundException skips all three because one try block covers them, but sdkVersion is
    // still updated afterwards.
    try {
      versionName = ManifestInfo.getAppVersion(LASConfig.getApplicationContext());
      String appName = packageManager
          .getApplicationLabel(packageManager.getApplicationInfo(packageName,
              PackageManager.GET_META_DATA)).toString();
      if (!TextUtils.isEmpty(packageName) && !packageName
          .equals(getString("appIdentifier"))) {
        setUnchecked("appIdentifier", packageName);
      }
      if (!TextUtils.isEmpty(appName) && !appName.equals(getString("appName"))) {
        setUnchecked("appName", appName);
      }
      if (!TextUtils.isEmpty(versionName) && !versionName
          .equals(getString("appVersion"))) {
        setUnchecked("appVersion", versionName);
      }
    } catch (PackageManager.NameNotFoundException e) {
      LASLog.e(TAG, "cannot load PackageInfo");
    }

    if (!isSdkVersionCurrent()) {
      setUnchecked("sdkVersion", LASConfig.sdkVersion);
    }
  }

  public String getAppVersion() {
    return getString("appVersion");
  }

  private void setTimeZone() {
    String timeZone = TimeZone.getDefault().getID();

    // Only IDs with a slash after the first character, or exactly GMT, are stored. For example,
    // Europe/Paris is stored, but an offset ID such as GMT+08:00 is not.
    if ((timeZone.indexOf('/') > 0 || timeZone.equals("GMT")) && !timeZone.equals(
        getStoredTimeZone())) {
      setUnchecked("timeZone", timeZone);
    }
  }

  private String getStoredTimeZone() {
    if (!has("timeZone")) {
      return null;
    }
    Object timezoneObj = get("timeZone");
    // A non-string value is treated as absent, so setTimeZone overwrites it.
    return timezoneObj instanceof String ? (String) timezoneObj : null;
  }

  private String getStoredInstallationId() {

    if (!has("installationId")) {
      return null;
    }
    Object installationIdObj = get("installationId");
    return installationIdObj instanceof String ? (String) installationIdObj : null;
  }

  @Override
  public JSONObject encode(ObjectEncoder encoder) {
    // Defaults are refreshed right before every encode, so the outgoing JSON carries the current
    // device and app info.
    initializeDefaults();
    if (!isTransient()) {
      resolveField("installationId");
    }
    return super.encode(encoder);
  }

  public String getInstallationId() {
    return getString("installationId");
  }

  @Override
  boolean shouldApplyDefaultACL() {
    // Installations never receive the default ACL.
    return false;
  }

  @Override
  public void mergeFromServer(JSONObject response) {
    super.mergeFromServer(response);
    // Every server merge rewrites the local cache, but only for the current installation.
    cacheCurrentInstallation();
  }

  private void cacheCurrentInstallation() {
    synchronized (LASInstallation.class) {
      // Other instances of this class are not cached.
      if (this != getCurrentInstallation()) {
        return;
      }

      newlyCreated = true;
      // The JSON returned by saveToFile for the internal currentInstallation file, which
      // getCurrentInstallation restores from, is copied to the sdcard file as well.
      JSONObject json = super.saveToFile("currentInstallation");
      if (FileUtils.isSDCardEnabled()) {
        getCurrentInstallationFile().writeJSONObject(json);
      }
    }
  }

  @Override
  List<String> getReservedKeys() {
    return reservedKeys;
  }

  @Override
  boolean isProtectedKey(String key) {
    // Reserved keys are protected in addition to whatever LASObject already protects.
    return getReservedKeys().contains(key) || super.isProtectedKey(key);
  }
}
