/*
 * Builds one command that either fetches an ad or reports a tracking event. Each constructor
 * stores locale, language and either adType or a creative with trackType. getEndpoint turns these
 * into a JSON body, and getMethodName picks the path appended to the API key. execute2 hands the
 * command to CreativeRequest or ClickTrackRequest, which call back into getEndpoint and, for
 * fetches, parseResponse and getResult.
 */
package unnamed;

import com.teltavo.LASAdManager;
import com.teltavo.LASConfig;
import com.teltavo.LASCreative;
import com.teltavo.callback.LASCallback;
import com.teltavo.exception.LASException;
import com.teltavo.exception.LASExceptionHandler;
import com.teltavo.utils.DeviceInfo;
import com.teltavo.utils.LASUtils;
import com.teltavo.utils.Validator;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used both to fetch creatives (posted to "advs") and for tracking (posted to "trackings").
 * isReqAd chooses the body, the URL and the send path.
 */
public class AdRequest extends AbstractCommand {

    private String scheduleId;
    private String locale;
    private String language;

    private LASCreative creative;
    private LASAdManager.TrackType trackType;
    private LASAdManager.AdType adType;
    private boolean fromJson;
    private JSONObject rawJson;

    /**
     * Shared by all instances, and used only to build tracking bodies.
     */
    private final static RequestParamBuilder paramBuilder = new RequestParamBuilder();

    /**
     * Request for an advertisement of the given type.
     */
    public AdRequest(CommandType type, LASAdManager.AdType adType, String national, String language) {
        super(type);

        this.locale = national;
        this.language = language;
        this.adType = adType;

        // For a non-tracking command this checks only adType, so a fetch with a null adType fails
        // in the constructor rather than when the body is built.
        validate();
    }

    /**
     * Tracking request for the given creative.
     */
    public AdRequest(CommandType type, LASCreative creative, LASAdManager.TrackType trackType, String countryCode, String language) {
        super(type);
        this.locale = countryCode;
        this.language = language;
        this.trackType = trackType;
        this.creative = creative;

        // Runs before getScheduleId, so for a tracking command a null creative is reported by the
        // creative check instead of failing on the dereference.
        validate();
        this.scheduleId = this.creative.getScheduleId();
    }

    /**
     * Install tracking request for the given id.
     */
    public AdRequest(String scheduleId, String locale, String language) {
        // Skips validate and has no creative, so execute2 later sends it with a null app store id,
        // a null URL schema and zero coins.
        super(CommandType.TRACK_AD);

        this.scheduleId = scheduleId;
        this.locale = locale;
        this.language = language;

        this.trackType = LASAdManager.TrackType.INSTALL;
    }

    /**
     * Tracking request that sends the given JSON as it is.
     */
    public AdRequest(JSONObject json) {
        super(CommandType.TRACK_AD);

        this.rawJson = json;
        // Skips validate. getEndpoint sends this JSON unchanged.
        this.fromJson = true;
    }

    @Override
    String getEndpoint() {
        if (fromJson) {
            return LASUtils.getString(rawJson);
        } else {
            JSONObject params = new JSONObject();
            // The fetch body has seven keys, and reqId is taken from LASUtils.getUUID on every
            // call, so two calls can return different bodies for the same command.
            if (isReqAd()) {
                try {
                    params.put("reqId", LASUtils.getUUID());
                    params.put("appId", LASConfig.getApplicationId());
                    params.put("platform", DeviceInfo.getDeviceType());
                    params.put("deviceModel", DeviceInfo.getDeviceModelByPhoneType(LASConfig.getApplicationContext()));
                    params.put("locale", locale);
                    params.put("language", language);
                    params.put("type", adType.getName());
                } catch (JSONException e) {
                    // A JSON encoding failure is turned into an LASException and thrown, not
                    // returned.
                    throw LASExceptionHandler.encodeJsonError("request", e);
                }
            } else {
                // Tracking bodies come from the shared builder's map; trackType and scheduleId may
                // be null for commands built from a creative that lacks them.
                Map<String, Object> map = paramBuilder.buildParams(LASUtils.getUUID(),
                        LASConfig.getApplicationContext(), scheduleId, locale, language, trackType);
                params = new JSONObject(map);
            }
            return LASUtils.getString(params);
        }
    }

    String getMethodName() {
        // The path segment is appended directly to whatever getApiKey returns, with no separator
        // added.
        String url = getApiKey();
        if (isReqAd()) {
            url += "advs";
        } else {
            url += "trackings";
        }
        return url;
    }

    @Override
    public void parseResponse(JSONObject response) throws LASException {
        // result is replaced only on a valid response. On error, any earlier value is passed
        // to logResponse along with the error.
        this.error = Validator.validate(response);
        if (this.error == null) {
            result = response;
        }
        logResponse(result, error);
    }

    int getTimeoutDefault() {
        return 1;
    }

    void validate() {
        if (isTrackAd()) {
            Validator.assertNotNull(trackType, "trackType");
            Validator.assertNotNull(creative, "creative");
            // Beyond the null checks, a creative for which isTransient is true is rejected.
            if (creative.isTransient()) {
                throw new RuntimeException("an unsaved creative is not allowed here");
            }
        } else {
            Validator.assertNotNull(adType, "adType");
        }
    }

    @Override
    public void execute2(LASCallback<?> callback) {
        if (isReqAd()) {
            // The cast is unchecked: for fetches the caller must pass a callback that accepts an
            // LASCreative, or the mismatch surfaces only when the result is delivered.
            new CreativeRequest(this, (LASCallback<LASCreative>) callback).execute();
        } else {

            String appStoreId = null;
            String urlSchema = null;
            // Defaults used when there is no creative, as for the install-tracking constructor.
            int coins = 0;
            if (creative != null) {
                appStoreId = creative.getAppStoreId();
                urlSchema = creative.getUrlSchema();
                coins = creative.getCoins();

                // The creative's app store id becomes ClickTrackRequest's trackKey, and the
                // callback is not passed on, so tracking results never reach the caller.
                new ClickTrackRequest(this, trackType, scheduleId, locale, language,
                        appStoreId, urlSchema, coins).execute();
            } else {
                new ClickTrackRequest(this, trackType, scheduleId, locale, language,
                        appStoreId, urlSchema, coins).execute();
            }
        }
    }

}
