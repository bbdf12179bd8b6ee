/*
 * Sends one tracking event. For CLICK events it first stores the click locally, then hands the
 * command's JSON body to AdTrackEvent.trackAd and notifies the eventually job's listeners. A click
 * is stored twice: as a preference string under the "ClickTrack" group keyed by the app store id,
 * and as a row in the promote info CSV file that is added only if an identical row is not already
 * there. getClickTrack and removeClickTrack touch only the preference entry.
 */
package unnamed;

import com.teltavo.AdTrackEvent;
import com.teltavo.LASAdManager;
import com.teltavo.LASConfig;
import com.teltavo.LASInstallation;
import com.teltavo.utils.FileHandles;
import com.teltavo.utils.LASUtils;
import com.teltavo.utils.PreferencesUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ClickTrackRequest extends BaseTask {

    private AbstractCommand request;
    private String scheduleId;
    private String locale;
    private String language;
    private LASAdManager.TrackType trackType;
    private String trackKey;
    private String urlSchema;
    private int coins;

    ClickTrackRequest(AbstractCommand request, LASAdManager.TrackType trackType,
                      String scheduleId, String locale,
                      String language,
                      String trackKey,
                      String urlSchema,
                      int coins) {
        this.request = request;
        this.scheduleId = scheduleId;
        this.locale = locale;
        this.language = language;
        this.trackType = trackType;
        this.trackKey = trackKey;
        this.urlSchema = urlSchema;
        this.coins = coins;
    }

    private static void saveClickTrack(String trackKey, String scheduleId, String locale, String language,
                                       String urlSchema, int coins) {
        // Coins are reduced to a flag: 5 coins gives "1", while 0 or a negative count gives "0".
        String record = LASUtils.joinCollection(new String[] { scheduleId, locale, language, urlSchema, trackKey, coins > 0 ? "1" : "0" });
        // Keyed by trackKey alone, so a later click on an app with the same store id overwrites
        // the earlier record.
        PreferencesUtils.putString(LASConfig.getApplicationContext(), "ClickTrack", trackKey, record);

        // also keep the record, once, in the click track file

        FileHandles.FileHandle fileHandle = LASInstallation.getPromoteInfoFile();
        // Without a promote info file, only the preference record is kept.
        if (fileHandle == null) {
            return;
        }

        // The file row comes from toArray: the same six fields as the preferences record.
        ClickTrackRecord trackRecord = new ClickTrackRecord(trackKey, scheduleId, locale, language, urlSchema, coins);
        String element = LASUtils.joinCollection(trackRecord.toArray());

        boolean exists = false;
        List<String[]> data = fileHandle.readCSV(",");
        if (data != null && data.size() > 0) {
            for (String[] item : data) {
                // Rows are compared as joined strings, so a repeat click with identical fields
                // adds no second row.
                if (element.equals(LASUtils.joinCollection(item))) {
                    exists = true;
                    break;
                }
            }
        } else {
            // An unreadable or empty file starts a new list; the whole list, old rows included, is
            // written back below.
            data = new ArrayList<String[]>();
        }

        if (!exists) {
            data.add(trackRecord.toArray());
            fileHandle.writeCSV(data, ",");
        }

    }

    public static String getClickTrack(String trackKey) {
        return PreferencesUtils.getString(LASConfig.getApplicationContext(),
                "ClickTrack", trackKey, null);
    }

    public static void removeClickTrack(String trackKey) {
        PreferencesUtils.remove(LASConfig.getApplicationContext(),
                "ClickTrack", trackKey);
    }

    @Override
    public void execute() {
        // The click is saved before the event is sent, so it is kept even when the body cannot be
        // parsed.
        recordClick(trackType);

        try {
            // A body that is not valid JSON is dropped silently, but listeners are still notified
            // below.
            AdTrackEvent.trackAd(new JSONObject(request.getEndpoint()));
        } catch (JSONException e) {
            // ignore
        }

        LASConfig.getEventuallyJob().notifyListeners();
    }

    private void recordClick(LASAdManager.TrackType trackType) {
        if (trackType != LASAdManager.TrackType.CLICK) {
            return;
        }

        saveClickTrack(trackKey, scheduleId, locale, language, urlSchema, coins);
    }

}
