package unnamed;

import android.content.Context;

import com.teltavo.LASInstallation;

import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionRequestParams extends AnalyticsParamBuilder {
    private Map<String, Object> params;

    /**
     * Base params are built only on the first call and then cached. Later calls reuse the first
     * call's context, flags, start time and channel. userCreateTime goes through toSeconds, or
     * is 0 when no time is available.
     */
    Map<String, Object> buildParams(String uuid, Context context, long startTime, long duration, Boolean upgrade, Boolean push, String sessionId, String channel) {
        if (params == null) {
            params = super.buildBaseParams(context, upgrade, push, startTime, channel);
        }
        Map<String, Object> tmpMap = super.addEventDuration(uuid, duration, params);
        tmpMap.put("sessionId", sessionId);
        Date userCreateTime = LASInstallation.getCurrentCreatedAt();
        if (userCreateTime != null) {
            tmpMap.put("userCreateTime", toSeconds(userCreateTime.getTime()));
        } else {
            tmpMap.put("userCreateTime", 0);
        }
        return tmpMap;
    }

    public void addUserCreateTime(JSONObject data) {
        Date userCreateTime = LASInstallation.getCurrentCreatedAt();
        // optLong returns 0 when the key is missing, so a missing value and 0 are both filled in.
        // Any nonzero value is kept.
        if (userCreateTime != null && data.optLong("userCreateTime") == 0) {
            try {
                data.put("userCreateTime", toSeconds(userCreateTime.getTime()));
            } catch (JSONException e) {}
        }
    }
}
