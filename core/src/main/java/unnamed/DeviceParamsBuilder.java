/*
 * Builds a flat key/value map describing the device and the app installation. Values come from
 * global config, installation state and device queries on the given Context. The caller supplies
 * only the stored UUID, and every other value is looked up again on each call. The build fails
 * outright when no download channel is configured.
 */
package unnamed;

import android.content.Context;

import com.teltavo.LASConfig;
import com.teltavo.LASInstallation;
import com.teltavo.utils.DeviceInfo;
import com.teltavo.utils.ManifestInfo;

import java.util.HashMap;
import java.util.Map;

public class DeviceParamsBuilder extends AnalyticsParamBuilder {

    public Map<String, Object> buildDeviceParams(String storedUUID, Context context) {
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("uuid", storedUUID);
        paramsMap.put("appId", LASConfig.getApplicationId());
        paramsMap.put("national", DeviceInfo.getNational());

        String channel = LASInstallation.getDownloadChannel();
        // A missing channel aborts the whole build with a RuntimeException rather than sending a
        // map without it, and the local map filled so far is discarded.
        if (null != channel) {
            paramsMap.put("channel", channel);
        } else {
            throw new RuntimeException("Please set las_channel in AndroidManifest.xml before using analytics.");
        }
        paramsMap.put("os", DeviceInfo.getDeviceType());
        paramsMap.put("osVersion", DeviceInfo.getOSVersion());

        // The installation id is stored as is, so a null id is sent as a null value instead of
        // being left out.
        String appUserId = LASInstallation.getCurrentInstallationId();
        paramsMap.put("appUserId", appUserId);

        paramsMap.put("deviceId", DeviceInfo.getDeviceId(context));
        paramsMap.put("deviceModel", DeviceInfo.getDeviceMode());
        paramsMap.put("network", DeviceInfo.getNetwork(context));
        paramsMap.put("carrier", DeviceInfo.getCarrier(context));
        paramsMap.put("appVersion", ManifestInfo.getAppVersion(context));
        paramsMap.put("language", DeviceInfo.getLanguage());
        paramsMap.put("resolution", DeviceInfo.getResolution(context));
        // sdkVersion is read from a static field on LASConfig.ConfigVersion rather than from the
        // Context.
        paramsMap.put("sdkVersion", LASConfig.ConfigVersion.version);

        return paramsMap;
    }

}
