/*
 * Builds the parameter maps sent with analytics events. buildBaseParams gathers app, device, user
 * and session fields into a new map, and buildEventParams adds an event id and duration on top of
 * it through addEventDuration. Times come in as milliseconds and leave as whole seconds, rounded
 * up by toSeconds. Nullable Boolean flags become plain booleans through isTrue.
 */
package unnamed;

import android.content.Context;

import com.teltavo.LASConfig;
import com.teltavo.LASInstallation;
import com.teltavo.LASUser;
import com.teltavo.utils.DeviceInfo;
import com.teltavo.utils.ManifestInfo;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

class AnalyticsParamBuilder {

    /**
     * Throws a RuntimeException when channel is null. By then appId and national are already in
     * the local map, but that map is dropped. userId is left out when there is no current user,
     * while appUserId is put even when the installation id is null.
     */
    Map<String, Object> buildBaseParams(Context context,
                                               Boolean upgrade,
                                               Boolean push,
                                               long startTime,
                                               String channel) {
        Map<String, Object> params = new HashMap<String, Object>();

        params.put("appId", LASConfig.getApplicationId());
        params.put("national", DeviceInfo.getNational());

        if (channel == null) {
            throw new RuntimeException("Please set las_channel in AndroidManifest.xml before using analytics.");
        }
        params.put("channel", channel);

        params.put("os", DeviceInfo.getDeviceType());
        params.put("osVersion", DeviceInfo.getOSVersion());
        params.put("deviceId", DeviceInfo.getDeviceId(context));
        params.put("language", DeviceInfo.getLanguage());
        params.put("network", DeviceInfo.getNetwork(context));
        params.put("carrier", DeviceInfo.getCarrier(context));
        params.put("resolution", DeviceInfo.getResolution(context));
        params.put("deviceModel", DeviceInfo.getDeviceMode());

        params.put("sdkVersion", LASConfig.ConfigVersion.version);
        params.put("appVersion", ManifestInfo.getAppVersion(context));
        String userId = LASUser.getCurrentObjectId();
        if (userId != null) {
            params.put("userId", userId);
        }
        // A null flag counts as false, so upgrade and push are always plain booleans in the map.
        params.put("upgrade", isTrue(upgrade));
        params.put("push", isTrue(push));
        params.put("startTime", toSeconds(startTime));
        String installId = LASInstallation.getCurrentInstallationId();
        params.put("appUserId", installId);
        return params;
    }

    Map<String, Object> buildEventParams(String id,
                                                Context context,
                                                long startTime,
                                                long duration,
                                                Boolean upgrade,
                                                Boolean push,
                                                String channel) {
        Map<String, Object> params = buildBaseParams(context, upgrade, push, startTime, channel);
        return addEventDuration(id, duration, params);
    }

    /**
     * Works on a copy, so the map passed in gets no uuid or duration. For example, a duration of
     * 2500 ms is stored as 3.
     */
    Map<String, Object> addEventDuration(String id, long duration, Map<String, Object> params) {
        params = new HashMap<String, Object>(params);
        params.put("uuid", id);
        params.put("duration", toSeconds(duration));
        return params;
    }

    long toSeconds(long milliseconds) {
        // The two-argument divide takes a rounding mode, here BigDecimal.ROUND_CEILING. The
        // result keeps the dividend's scale of 0, so it rounds up to whole seconds: 1000 gives 1,
        // 1001 and 1500 give 2, and -1500 gives -1.
        return new BigDecimal(milliseconds).divide(new BigDecimal(1000), BigDecimal.ROUND_CEILING).longValue();
    }

    boolean isTrue(Boolean value) {
        return value != null && value;
    }
}
