/*
 * Collects device, locale, screen, network and carrier facts as short strings. Most values come
 * from static platform state or from system services looked up on the given Context. The methods
 * keep no state, so callers may use them in any order. getDeviceId is the one method with a side
 * effect: when the telephony id is unavailable, it stores a generated id in a hidden file on
 * external storage through FileHandles, so later calls return the same value. Network and carrier
 * methods return fixed fallbacks such as "other" or "0" and "0" joined by the comma separator
 * instead of failing when a service is missing.
 */
package com.teltavo.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.util.Locale;
import java.util.TimeZone;

public final class DeviceInfo
{
    private DeviceInfo()
    {

    }

    /**
     * Puts the country before the language, the reverse of Locale.toString. For language "en" and
     * country "US", getLocale gives "en_US", while this gives the country from getNational, then
     * "_", then "en".
     */
    public static String getLocaleInfo()
    {
        return getNational() + "_" + getLanguage();
    }

    public static String getLanguage()
    {
        return Locale.getDefault().getLanguage();
    }

    public static String getLocale()
    {
        return Locale.getDefault().toString();
    }

    public static String getOSVersion()
    {
        return android.os.Build.VERSION.RELEASE;
    }

    public static String getDeviceMode()
    {
        // Build.MODEL is the end-user model name, while getDeviceName reads Build.DEVICE, the
        // device's design name.
        return LASUtils.toLowerCase(android.os.Build.MODEL);
    }

    public static String getDeviceName()
    {
        return LASUtils.toLowerCase(android.os.Build.DEVICE);
    }

    public static String getNational()
    {
        return LASUtils.toLowerCase(Locale.getDefault().getCountry());
    }

    public static String getDeviceType()
    {
        return "android";
    }

    public static void warmUp(Context context)
    {

    }

    /**
     * The result follows isTabletDevice alone, so a device is "tablet" only for an xlarge screen
     * at one of the densities listed there; everything else is "phone".
     */
    public static String getDeviceModelByPhoneType(Context context)
    {
        if(isTabletDevice(context))
        {
            return "tablet";
        }
        else
        {
            return "phone";
        }
    }

    public static boolean isTabletDevice(Context context)
    {
        // Masks out the size bits of screenLayout, so only the SCREENLAYOUT_SIZE_XLARGE class
        // passes; a LARGE screen fails here and counts as a phone.
        boolean xlarge = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;

        if (xlarge)
        {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();

            // Only xlarge screens at these densities count as tablets. DEFAULT and MEDIUM are both
            // 160 dpi, HIGH is 240, TV is 213 and XHIGH is 320. An xlarge screen at
            // 480 dpi is reported as a phone.
            if (metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT || metrics.densityDpi == DisplayMetrics.DENSITY_HIGH || metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM || metrics.densityDpi == DisplayMetrics.DENSITY_TV || metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH)
            {
                return true;
            }
        }
        return false;
    }

    public static String getTimeZone()
    {
        // getDisplayName() gives the long, locale-dependent name of the default zone, not its ID,
        // so the text changes with the device language.
        return TimeZone.getDefault().getDisplayName();
    }

    /**
     * Returns true as soon as any network, not only the active one, reports CONNECTED; a missing
     * ConnectivityManager or a null list gives false.
     */
    public static boolean isNetworkAvailable(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
        {
            return false;
        }
        NetworkInfo[] allNetworkInfo = cm.getAllNetworkInfo();
        if (allNetworkInfo != null)
        {
            for (NetworkInfo ni : allNetworkInfo)
            {
                if (ni.getState() == NetworkInfo.State.CONNECTED)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only the active network decides. No active network gives "other" and Wi-Fi gives "wifi". Any
     * other transport type is classified by the telephony radio type through getMobileNetworkType,
     * so it yields "2g", "3g", "4g" or "other".
     */
    public static String getNetwork(Context context)
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = manager.getActiveNetworkInfo();
        String network = "other";
        if (activeNetInfo == null)
        {
            return network;
        }
        int netType = activeNetInfo.getType();
        if (netType == ConnectivityManager.TYPE_WIFI)
        {
            network = "wifi";
        }
        else
        {
            network = getMobileNetworkType(context);
        }

        return network;
    }

    /**
     * Radio types not listed in the switch below, including any added after LTE, fall through to
     * "other", as does a missing TelephonyManager.
     */
    private static String getMobileNetworkType(Context context)
    {
        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null)
        {
            return "other";
        }
        int networkType = telephonyManager.getNetworkType();
        switch (networkType)
        {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2g";
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3g";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4g";
        }
        return "other";
    }

    public static String getCarrier(Context context)
    {
        TelephonyManager telephonyManager =
                (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null)
        {
            return "0" + LASUtils.Separator.COMMA.value() + "0";
        }
        String operatorString = telephonyManager.getNetworkOperator();
        if(TextUtils.isEmpty(operatorString))
        {
            return "0" + LASUtils.Separator.COMMA.value() + "0";
        }
        // getNetworkOperator holds the MCC followed by the MNC as digits. The MCC is the first
        // three digits and the MNC the rest, so "310260" becomes "310" and "260" joined by the
        // comma separator.
        String mcc = operatorString.substring(0, 3);
        String mnc = operatorString.substring(3);
        return mcc + LASUtils.Separator.COMMA.value() + mnc;
    }

    /**
     * Prefers the telephony device id; only a null id triggers the fallback, so an empty string is
     * returned unchanged. The fallback reads the id kept in the ".las" file on the SD card. When
     * that is missing or empty, a new UUID is generated and stored there so later calls reuse it.
     * Without an SD card the generated id is not stored, so each such call returns a new one.
     */
    public static String getDeviceId(Context context)
    {
        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = null;
        if (telephonyManager != null)
        {
            deviceId = telephonyManager.getDeviceId();
        }
        if (deviceId == null)
        {
            // Checked first because FileHandles.sdcard throws a RuntimeException when no SD card
            // directory is found.
            if (FileUtils.isSDCardEnabled())
            {
                deviceId = FileHandles.sdcard(".las").readString();
            }
            if (TextUtils.isEmpty(deviceId))
            {
                deviceId = LASUtils.getUUID();

                if (FileUtils.isSDCardEnabled())
                {
                    FileHandles.sdcard(".las").writeString(deviceId);
                }
            }
        }
        return deviceId;
    }

    public static String getResolution(Context context)
    {
        // Width then height in pixels from the current display metrics, joined by the asterisk
        // separator. For example, 1080 and 1920 give "1080", the separator, then "1920".
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        StringBuilder sb = new StringBuilder();
        sb.append(width);
        sb.append(LASUtils.Separator.ASTERISK.value());
        sb.append(height);
        return sb.toString();
    }
}
