/*
 * Keeps the state of one analytics session and turns activity and page callbacks into page-view
 * and session-fragment events. onResume checks the end time saved at the last pause, restarts the
 * session when it has expired, and starts the duration timer. onPause stops the timer, saves the
 * end time in shared preferences and reports a session fragment. startPage and endPage pass
 * PageRecord objects through currentPage and lastPage, and each page switch sends one event
 * pairing the ended page with the started one. PageRecord and SessionTimer read the static
 * channel, which each new AnalyticsSession overwrites.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import com.teltavo.AnalyticsEvent;
import com.teltavo.LASConfig;
import com.teltavo.LASInstallation;
import com.teltavo.LASLog;
import com.teltavo.utils.LASUtils;
import com.teltavo.utils.ManifestInfo;
import com.teltavo.utils.PreferencesUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks one analytics session. Activity resume and pause drive the session timer and fragment
 * reports, and startPage/endPage drive page-view events. A resume more than sessionTimeoutMs
 * after the last saved pause starts a new session.
 */
public class AnalyticsSession
{
    /**
     * Static, so a call to setSessionTimeoutMs changes the timeout for every session, including
     * ones already running.
     */
    private static long sessionTimeoutMs = 30000; // 30 seconds, default value
    private static int defaultSessionTimeoutMs = 30000;

    private Context context;
    private String sessionUuid;
    private long sessionStartTime;
    private Activity currentActivity;
    private PageRecord lastPage;
    private PageRecord currentPage;
    /**
     * firstSession and appVersionChanged stay null until the first onResume of a session fills
     * them, and startNewSession sets them back to null.
     */
    private Boolean firstSession;
    private Boolean appVersionChanged;
    private SessionTimer durationTracker;
    private long sessionEndTime;
    private SessionRequestParams fragmentTracker;

    /**
     * Shared by all instances and by the nested classes, so the constructor that ran last decides
     * the channel every event carries.
     */
    private static String channel;

    public AnalyticsSession()
    {
        LASLog.debugLogger.info("AnalyticsSession", "start new session");
        firstSession = null;
        appVersionChanged = null;
        sessionUuid = LASUtils.getUUID();
        fragmentTracker = new SessionRequestParams();

        context = LASConfig.getApplicationContext();
        // 0 means not started yet. The first onResume fills it in.
        sessionStartTime = 0;
        currentActivity = null;
        durationTracker = new SessionTimer();

        channel = LASInstallation.getDownloadChannel();
    }

    // Overrides the session timeout
    public static void setSessionTimeoutMs(long timeoutMs)
    {
        sessionTimeoutMs = timeoutMs;
    }

    public String getSessionId()
    {
        return sessionUuid;
    }

    void startNewSession(long startTime)
    {
        LASLog.debugLogger.debug("AnalyticsSession", "start new session");
        // A page that ended with no startPage after it is reported as ended under the old session
        // id, before that id is replaced.
        if (lastPage != null)
        {
            sendPageEnd(lastPage);
        }

        // Reset data for next session
        sessionUuid = LASUtils.getUUID();
        fragmentTracker = new SessionRequestParams();
        firstSession = null;
        appVersionChanged = null;
        sessionStartTime = startTime;
        durationTracker.reset();

        // The page that just ended becomes current again and lastPage is cleared, so the next
        // startPage takes the first-page branch.
        if (lastPage != null)
        {
            currentPage = lastPage;
            lastPage = null;
        }
        // A stored 0 makes isSessionExpired false until the next onPause saves a real end time.
        PreferencesUtils.putLong(LASConfig.getApplicationContext(), LASConfig.getPreferencesName(), "session_end_time", 0L);
    }

    public void onResume(Activity activity, boolean isFirstSession)
    {
        LASLog.debugLogger.debug("AnalyticsSession", "--> onResume " + activity.getClass().getName());

        currentActivity = activity;
        long now = System.currentTimeMillis();
        // The timeout check comes before setStartTime because a new session resets the timer.
        // Doing it afterwards would zero the fresh start time.
        checkSessionTimeout(now);

        durationTracker.setStartTime(now);
        if (sessionStartTime == 0)
        {
            sessionStartTime = now;
        }
        // Only the first resume of a session sets this. Later resumes pass isFirstSession too, but
        // it is ignored until startNewSession clears the field.
        if (firstSession == null)
        {
            firstSession = isFirstSession;
        }

        // checkAppVersion only ever sets true, so while the version is unchanged the field stays
        // null and the check runs again on the next resume.
        if (appVersionChanged == null)
        {
            checkAppVersion(activity);
        }
    }

    public void onPause(Activity activity)
    {
        LASLog.debugLogger.debug("AnalyticsSession", "<-- onPause " + activity.getClass().getName());
        // Compared by identity: a pause for any activity other than the one last resumed is logged
        // and ignored, and the timer keeps running.
        if (this.currentActivity != activity)
        {
            // No previous onResume() calling for this Activity.
            LASLog.e("", "Please call onResume() before using onPause().");
            return;
        }

        currentActivity = null;

        // Save session end time in local cache for session timeout check
        long now = System.currentTimeMillis();
        durationTracker.setEndTime(now);
        sessionEndTime = now;

        // The paused activity becomes the context used when the fragment JSON is built.
        context = activity;
        saveSessionEndTime();
        // Sent on every accepted pause, so one session produces one fragment per resume-pause
        // pair, each with the duration of that stretch.
        reportSession();
    }

    public void startPage(String pageName, long startTime)
    {
        LASLog.debugLogger.debug("AnalyticsSession", "--> startPage " + pageName);
        // lastPage is null at the very first page and after startNewSession. In that case only a
        // start event is sent, and it carries the session flags. Otherwise the event pairs the
        // last ended page with the new one, and both flags are false. lastPage is not cleared
        // here, so it stays until the next endPage replaces it.
        if (lastPage == null)
        {
            // first page
            currentPage = new PageRecord(pageName, startTime);
            sendPageStart(currentPage);
        }
        else
        {
            currentPage = new PageRecord(pageName, startTime);
            sendPageEvents(lastPage, currentPage);
        }
    }

    public void endPage(String pageName, long endTime)
    {
        LASLog.debugLogger.debug("AnalyticsSession", "<-- endPage" + pageName);
        if (currentPage == null)
        {
            LASLog.e("AnalyticsSession", "Please call startPage() before using endPage().");
            return;
        }

        // pageName is only logged; the page closed is whatever currentPage holds. markTime stores
        // the time as the end time, unless the page's start time is 0, in which case it becomes
        // the start time.
        currentPage.markTime(endTime);
        lastPage = currentPage;
        currentPage = null;
    }

    private void saveSessionEndTime()
    {
        PreferencesUtils.putLong(LASConfig.getApplicationContext(), LASConfig.getPreferencesName(), "session_end_time", sessionEndTime);
    }

    private void sendPageEvents(PageRecord page, PageRecord next)
    {
        AnalyticsEvent.trackPageView(buildPageEvent(page, next, false, false));
        LASConfig.getEventuallyJob().notifyListeners();
    }

    private void sendPageStart(PageRecord page)
    {
        AnalyticsEvent.trackPageView(buildPageEvent(null, page, appVersionChanged, firstSession));
        LASConfig.getEventuallyJob().notifyListeners();
    }

    private void sendPageEnd(PageRecord page)
    {
        AnalyticsEvent.trackPageView(buildPageEvent(page, null, false, false));
        LASConfig.getEventuallyJob().notifyListeners();
    }

    /**
     * The eventually job's listeners are notified only when isEnd is true, and reportSession
     * always passes true.
     */
    private void sendSessionFragment(boolean isEnd) throws JSONException
    {
        LASLog.debugLogger.debug("AnalyticsSession", "sendSessionFragment");
        JSONObject analyticsJson = durationTracker.buildFragmentJson(fragmentTracker, context, appVersionChanged, firstSession, sessionUuid);
        AnalyticsEvent.trackSession(analyticsJson);
        if (isEnd)
        {
            LASConfig.getEventuallyJob().notifyListeners();
        }
    }

    private boolean isSessionExpired(long now)
    {
        long lastSessionEndTime = PreferencesUtils.getLong(LASConfig.getApplicationContext(), LASConfig.getPreferencesName(), "session_end_time", 0L);
        // A stored 0 means no end time has been saved yet. With the default 30000 ms and a saved
        // end of 100000, now = 130001 gives 30001 and expires the session, while 130000 does not.
        return (lastSessionEndTime != 0 && (now - lastSessionEndTime > sessionTimeoutMs)); // Session Time Out
    }

    private void checkSessionTimeout(long now)
    {
        if (!isSessionExpired(now))
        {
            return;
        }
        startNewSession(now);
    }

    private void reportSession()
    {
        try
        {
            sendSessionFragment(true);
        }
        catch (JSONException e)
        {
            LASLog.e("AnalyticsSession", e);
        }
    }

    private void checkAppVersion(Context context)
    {
        String savedAppVersion = PreferencesUtils.getString(context, LASConfig.getPreferencesName(),
                "analytics_appVersion", null);
        String appVersion = ManifestInfo.getAppVersion(context);
        // A first run with nothing saved also counts as a changed version. The new version is
        // saved, so the next session finds it unchanged.
        if (!appVersion.equals(savedAppVersion))
        {
            appVersionChanged = true;
            PreferencesUtils.putString(context, LASConfig.getPreferencesName(),
                    "analytics_appVersion", appVersion);
        }
    }

    JSONObject buildPageEvent(PageRecord page, PageRecord next, Boolean appVersionChanged,
                                     Boolean firstSession)
    {
        // There are three cases. No ended page gives a start event for next, no next page gives an
        // end event for page, and both together give one switch event built by next.
        if (page == null)
        {
            return PageRecord.buildStartedPageJson(context, sessionUuid, next, appVersionChanged, firstSession);
        }
        else if (next == null)
        {
            return PageRecord.buildEndedPageJson(context, sessionUuid, page, appVersionChanged, firstSession);
        }
        else
        {
            return next.buildPageJson(context, sessionUuid, page, appVersionChanged, firstSession);
        }
    }

    static class PageRecord
    {
        private String name;
        private long startTime;
        private long endTime;
        private String uuid;

        /**
         * One TimeHelper, shared by all PageRecord instances, builds the parameter maps.
         */
        public static final TimeHelper timer = new TimeHelper();

        public PageRecord(String page, long time)
        {
            init(page, time);
        }

        public static JSONObject buildEndedPageJson(
                Context context,
                String sessionUuid,
                PageRecord page,
                Boolean appVersionChanged,
                Boolean firstSession)
        {
            // The end event gets a fresh uuid, while start and switch events reuse the uuid of the
            // page being started.
            String uuid = LASUtils.getUUID();
            Map<String, Object> params = timer.buildPageParams(uuid, context,
                    page.getStartTime(), appVersionChanged, firstSession, page, null, sessionUuid, channel);
            return new JSONObject(params);
        }

        public static JSONObject buildStartedPageJson(Context context,
                                                      String sessionUuid,
                                                      PageRecord nextPage,
                                                      Boolean appVersionChanged,
                                                      Boolean firstSession)
        {
            Map<String, Object> params = timer.buildPageParams(nextPage.getUuid(), context,
                    nextPage.getStartTime(), appVersionChanged, firstSession, null, nextPage, sessionUuid, channel);
            return new JSONObject(params);
        }

        private void init(String page, long time)
        {
            this.name = page;
            this.startTime = time;
            this.uuid = LASUtils.getUUID();
            this.endTime = 0;
        }

        public void markTime(long time)
        {
            // A start time of 0 means the page has not been timed yet, so the first mark fills the
            // start and only a later mark fills the end.
            if (startTime == 0)
            {
                startTime = time;
            }
            else
            {
                endTime = time;
            }
        }

        public String getName()
        {
            return name;
        }

        public long getStartTime()
        {
            return startTime;
        }

        public long getEndTime()
        {
            return endTime;
        }

        public long getDuration()
        {
            // Clamped at 0, so a page with no end time reports 0: for example, start 5000 and end
            // 0 gives 0 rather than -5000.
            final long duration = getEndTime() - getStartTime();
            return duration > 0 ? duration : 0;
        }

        public String getUuid()
        {
            return uuid;
        }

        public JSONObject buildPageJson(Context context,
                                               String sessionUuid,
                                               PageRecord page,
                                               Boolean appVersionChanged,
                                               Boolean firstSession)
        {
            Map<String, Object> params = timer.buildPageParams(this.getUuid(), context, this.getStartTime(),
                    appVersionChanged, firstSession, page, this, sessionUuid, channel);
            return new JSONObject(params);
        }
    }

    /**
     * Times one resume-pause stretch: onResume sets the start, onPause sets the end, and
     * startNewSession zeroes both.
     */
    static  class  SessionTimer
    {
        private long startTime;
        private long endTime;

        public void reset()
        {
            startTime = 0;
            endTime = 0;
        }

        public JSONObject buildFragmentJson(SessionRequestParams fragment,
                                                   Context context, Boolean appVersionChanged, Boolean firstSession, String sessionUuid)
        {
            // Each fragment gets a new uuid. Its duration comes from getDuration, which is 0 when
            // the end is not after the start.
            Map<String, Object> params = fragment.buildParams(LASUtils.getUUID(),
                    context, getStartTime(), getDuration(), appVersionChanged, firstSession, sessionUuid,
                    channel);
            return new JSONObject(params);
        }

        public void setStartTime(long time)
        {
            startTime = time;
        }

        public void setEndTime(long time)
        {
            endTime = time;
        }

        public long getStartTime()
        {
            return startTime;
        }

        public long getEndTime()
        {
            return endTime;
        }

        public long getDuration()
        {
            final long duration = getEndTime() - getStartTime();
            return duration > 0 ? duration : 0;
        }
    }
}
