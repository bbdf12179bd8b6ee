/*
 * Static entry point for app analytics. onResume creates the session tracker on first use, and
 * onPause and the page methods pass lifecycle events to it. Custom events, purchases and first
 * boot build records and pass them to AnalyticsEvent or PaymentEvent to be cached. Uploads start
 * when the eventually-job listeners are notified: on pause, after each purchase, at first boot,
 * and when the custom event count reaches flushThreshold. The enabled flag gates only onResume,
 * onPause and trackFirstBoot.
 */
package com.teltavo;

import android.app.Activity;
import android.content.Context;

import com.teltavo.utils.LASUtils;
import com.teltavo.utils.Validator;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import unnamed.AnalyticsSession;
import unnamed.DeviceParamsBuilder;
import unnamed.EventParamsBuilder;

public final class LASAnalytics {
    private static final String TAG = LASAnalytics.class.getName();
    /**
     * volatile, so a tracker created in onResume on one thread is seen by callers on other
     * threads.
     */
    private static volatile AnalyticsSession sessionTracker;
    private static final EventParamsBuilder eventFactory = new EventParamsBuilder();
    private static boolean enabled = true;

    static boolean autoTrackEnabled = true;
    /**
     * With the default of 1, every custom event triggers a flush.
     */
    static int flushThreshold = 1;
    /**
     * Counts custom events since the last flush; onPause also resets it to zero.
     */
    private static AtomicInteger eventTimes = new AtomicInteger(0);

    private LASAnalytics() {
    }


    public static boolean isEnable() {
        return enabled;
    }

    private static boolean isDisabled() {
        return !isEnable();
    }

    public static void setAnalyticsEnabled(boolean isEnable) {
        enabled = isEnable;
    }


    /**
     * Enables automatic tracking of activity page views.
     *
     * @param isAutoTrack default is true;
     */
    public static void enableAutoActivityTrack(boolean isAutoTrack) {
        autoTrackEnabled = isAutoTrack;
    }

    /**
     * Converts seconds to milliseconds, e.g. 30 becomes 30000.
     */
    public static void setSessionContinueSecond(long timeoutSecond) {
        AnalyticsSession.setSessionTimeoutMs(timeoutSecond * 1000);
    }

    /**
     * Must run before the page methods and onPause, which do nothing until a tracker exists.
     */
    public static void onResume(Activity context) {
        if (isDisabled()) {
            return;
        }
        Validator.assertNotNull(context, "Activity");

        if (sessionTracker == null) {
            sessionTracker = new AnalyticsSession();
        }
        sessionTracker.onResume(context, false);

    }

    public static void onPause(Activity context) {
        if (isDisabled()) {
            return;
        }
        Validator.assertNotNull(context, "Activity");
        // No session runs before a resume with analytics enabled
        if (sessionTracker != null) {
            sessionTracker.onPause(context);
        }

      // Flushes on pause even when no tracker exists, sending whatever is already in the cache.
      LASConfig.getEventuallyJob().notifyListeners();
        eventTimes.set(0);
    }

    public static void onPageStart(String pageName) {
        // The time is read before any check, so the recorded start is as close to the call as
        // possible.
        long pageStartTime = System.currentTimeMillis();
        if (sessionTracker == null) {
            LASLog.w(TAG, "Please call onResume() first.");
            return;
        }
        Validator.assertNotNull(pageName, "pageName");
        sessionTracker.startPage(pageName, pageStartTime);
    }

    public static void onPageEnd(String pageName) {
        long pageEndTime = System.currentTimeMillis();
        if (sessionTracker == null) {
            LASLog.e(TAG, "Please call onPageStart() first.");
            return;
        }
        Validator.assertNotNull(pageName, "pageName");
        sessionTracker.endPage(pageName, pageEndTime);
    }

    /**
     * Track a custom event
     */
    public static void logEvent(String eventId) {
        logEvent(eventId, 0, null);
    }

    public static void logEvent(String eventId, Map<String, String> properties) {
        logEvent(eventId, 0, properties);
    }

    /**
     * Track a custom event with a duration
     */
    public static void logEvent(String eventId, final long durationMs, Map<String, String> properties) {
        // Not gated by the enabled flag. Each event counts toward flushThreshold, and reaching it
        // flushes the cache and resets the count.
        Validator.assertNotNull(eventId, "eventId");

        Map<String, Object> meta = eventFactory.buildEventParams(LASUtils.getUUID(), LASConfig.getApplicationContext(),
                eventId, durationMs, new Date().getTime(), properties);
        AnalyticsEvent.trackCustomEvent(new JSONObject(meta));
        eventTimes.incrementAndGet();
        if (eventTimes.get() >= flushThreshold) {
          LASConfig.getEventuallyJob().notifyListeners();
            eventTimes.set(0);
        }
    }

    /**
     * sessionId stays null when no session has started, and the payment is still cached and
     * flushed.
     */
    public static void logPurchase(String sku, String productType, String title, String description, LASPayment.Status status, long price,
                                   String currencyCode, String paySource) {
        String sessionId = null;
        if (sessionTracker != null) {
            sessionId = sessionTracker.getSessionId();
        }
        LASPayment clientPayment = new LASPayment(sku, productType, title, description, status, price, currencyCode, sessionId, paySource);
      PaymentEvent.cachePayment(clientPayment.toJson());
      LASConfig.getEventuallyJob().notifyListeners();

    }

    public static void logPurchase(JSONObject googleProduct, LASPayment.Status status, String paySource) {
        String sessionId = null;
        if (sessionTracker != null) {
            sessionId = sessionTracker.getSessionId();
        }
        LASPayment payment = new LASPayment(status, googleProduct, sessionId, paySource);
      PaymentEvent.cachePayment(payment.toJson());
      LASConfig.getEventuallyJob().notifyListeners();
    }

    public static void logPurchase(LASProduct product, LASPayment.Status status, String paySource) {
        String sessionId = null;
        if (sessionTracker != null) {
            sessionId = sessionTracker.getSessionId();
        }
        LASPayment payment = new LASPayment(product, status, paySource, sessionId);
        PaymentEvent.cachePayment(payment.toJson());
      LASConfig.getEventuallyJob().notifyListeners();
    }

    /**
     * Passes "google_play" as the pay source.
     */
    public static void logPurchase(LASProduct product, LASPayment.Status status) {
        logPurchase(product, status, LASPayment.PAYSOURCE_GOOGLE_PLAY);
    }


    /**
     * Records the device parameters as a NewUser entry and flushes at once.
     */
    static void trackFirstBoot(Context context) {
        LASLog.debugLogger.debug(TAG, "invoke trackFirstBoot()");

        if (isDisabled()) {
            return;
        }

        Map<String, Object> firstBootMeta = new DeviceParamsBuilder().buildDeviceParams(LASUtils.getUUID(), context);
        AnalyticsEvent.trackNewUser(new JSONObject(firstBootMeta));
        LASConfig.getEventuallyJob().notifyListeners();
    }

}
