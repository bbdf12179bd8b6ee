/*
 * Builds the parameter map for one analytics event. It carries the identity fields shared with the
 * device map plus the event id, an optional count, the current user, the installation creation
 * time and custom attributes. Optional values are left out when absent, while a missing download
 * channel throws. Both times pass through the inherited toSeconds.
 */
package unnamed;

import android.content.Context;

import com.teltavo.LASConfig;
import com.teltavo.LASInstallation;
import com.teltavo.LASUser;
import com.teltavo.utils.DeviceInfo;
import com.teltavo.utils.ManifestInfo;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EventParamsBuilder extends AnalyticsParamBuilder {

    public Map<String, Object> buildEventParams(String storedUUID, Context context,
                                                String eventId, long count,
                                                long timestamp, Map<String, String> customAttr) {
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("uuid", storedUUID);
        paramsMap.put("appId", LASConfig.getApplicationId());
        paramsMap.put("national", DeviceInfo.getNational());
        paramsMap.put("eventId", eventId);
        paramsMap.put("os", DeviceInfo.getDeviceType());

        String userId = LASUser.getCurrentObjectId();
        // userId is only added when a user object id exists, so anonymous events have no userId
        // key at all.
        if (null != userId) {
            paramsMap.put("userId", userId);
        }

        // Only a positive count is sent, and zero or a negative value leaves the key out entirely,
        // so a count of 0 looks the same as no count.
        if (count > 0) {
            paramsMap.put("count", count);
        }

        String appUserId = LASInstallation.getCurrentInstallationId();
        paramsMap.put("appUserId", appUserId);

        // The creation date is optional. getTime gives epoch milliseconds, which toSeconds
        // converts before storing.
        Date userCreateTime = LASInstallation.getCurrentCreatedAt();
        if (null != userCreateTime) {
            paramsMap.put("userCreateTime", toSeconds(userCreateTime.getTime()));
        }

        String channel = LASInstallation.getDownloadChannel();
        if (null != channel) {
            paramsMap.put("channel", channel);
        } else {
            throw new RuntimeException("Please set las_channel in AndroidManifest.xml before using analytics.");
        }

        paramsMap.put("appVersion", ManifestInfo.getAppVersion(context));
        paramsMap.put("timestamp", toSeconds(timestamp));

        // A null or empty map adds no attrs key. Otherwise the string map is wrapped in a
        // JSONObject and stored as a nested object, not as a string.
        if (customAttr != null && !customAttr.isEmpty()) {
            JSONObject attrs = new JSONObject(customAttr);
            paramsMap.put("attrs", attrs);
        }

        return paramsMap;
    }

}
