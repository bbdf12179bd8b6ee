/*
 * Builds the map of tracking parameters that AdRequest turns into the body of its non-ad requests.
 * The caller supplies the request id, schedule id, national, language and track type. App,
 * installation and device details are read from LASConfig, LASInstallation, ManifestInfo and
 * DeviceInfo on every call.
 */
package unnamed;

import android.content.Context;

import com.teltavo.LASAdManager;
import com.teltavo.LASConfig;
import com.teltavo.LASInstallation;
import com.teltavo.utils.DeviceInfo;
import com.teltavo.utils.ManifestInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the parameters for tracking requests. A new reqId is expected per call, and trackType
 * must not be null because its step is read.
 */
class RequestParamBuilder extends AnalyticsParamBuilder {

    Map<String, Object> buildParams(String reqId, Context context, String scheduleId,
                                    String national, String language, LASAdManager.TrackType trackType) {
        // A HashMap, so the key order of the JSON built from it is not fixed.
        Map<String, Object> params = new HashMap<String, Object>();

        params.put("uuid", reqId);
        params.put("scheduleId", scheduleId);
        params.put("sourceAppId", LASConfig.getApplicationId());
        params.put("national", national);
        params.put("language", language);
        params.put("os", DeviceInfo.getDeviceType());
        // The current installation is dereferenced directly, so one must exist when this runs.
        params.put("appUserId", LASInstallation.getCurrentInstallation().getInstallationId());
        params.put("channel", ManifestInfo.getChannel(context));
        params.put("appVersion", ManifestInfo.getAppVersion(context));
        params.put("deviceId", DeviceInfo.getDeviceId(context));
        params.put("deviceModel", DeviceInfo.getDeviceModelByPhoneType(LASConfig.getApplicationContext()));
        params.put("sdkVersion", LASConfig.ConfigVersion.version);
        params.put("step", trackType.getStep());

        return params;
    }

}
