/*
 * Looks up the app's own package through the PackageManager: its version name, and the meta-data
 * bundle from which named settings are read as strings. Each lookup catches NameNotFoundException
 * and falls back to "" or null, so callers face no checked exceptions.
 */
package com.teltavo.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.List;

/**
 * Reads what an app declares in its manifest: version name and meta-data.
 */
public final class ManifestInfo {
    private ManifestInfo() {
    }

    /**
     * The versionName, or "" when it cannot be read.
     */
    public static String getAppVersion(Context context) {
        try {
            String version = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            // A package with no versionName also gives "", so callers never get null.
            return version == null ? "" : version;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The application's meta-data, or null when it has none.
     */
    public static Bundle getApplicationMetaData(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static String getMetaDataString(Context context, String key) {
        Bundle metaData = getApplicationMetaData(context);
        // A missing bundle and a missing key both give null.
        if (metaData == null || metaData.get(key) == null) {
            return null;
        }
        // String.valueOf turns non-string meta-data such as an integer 3 or a boolean into "3" or
        // "true".
        return String.valueOf(metaData.get(key));
    }

    /**
     * The download channel, meta-data las_channel.
     */
    public static String getChannel(Context context) {
        return getMetaDataString(context, "las_channel");
    }

    /**
     * The URL schema an app declares, meta-data las_url_schema; null when absent.
     */
    public static String getUrlSchema(Context context) {
        return getMetaDataString(context, "las_url_schema");
    }

    /**
     * Whether the app declares the Play services version it was built with.
     */
    public static boolean hasConfigGmsVersion(Context context) {
        // Only presence is checked; the value itself is ignored.
        return getMetaDataString(context, "com.google.android.gms.version") != null;
    }

    public static List<ApplicationInfo> getApplicationInfos(Context context) {
        // Flags 0 asks for the basic ApplicationInfo of every installed package, without
        // meta-data.
        return context.getPackageManager().getInstalledApplications(0);
    }
}
