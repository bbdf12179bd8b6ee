/*
 * Static entry points for ads: request a creative, track DISPLAY, CLICK or INSTALL steps, report
 * an install, and finish a reward. Each call builds an AdRequest and runs it with execute2.
 * Tracking and reporting pass a null callback, so their results do not reach the caller.
 * lastReward is shared state that AdDialog writes and finishAd reads.
 */
package com.teltavo;

import android.graphics.Bitmap;
import android.util.LruCache;
import android.util.Pair;

import com.teltavo.callback.GetCallback;
import com.teltavo.callback.LASCallback;
import com.teltavo.utils.DeviceInfo;

import unnamed.AbstractCommand;
import unnamed.AdRequest;

/**
 * Provide advertisement SDK interface for custom Ad and Interstitial Ad.
 */
@SuppressWarnings("rawtypes")
public final class LASAdManager {
    public static final String TAG = LASAdManager.class.getName();  //NOSONAR
    public static final int REQUEST_ADVERTISEMENT = 10000;
    private static final LruCache<String, Bitmap> bitmapCache = new LruCache<>(1024);
    /**
     * Package-private; each AdDialog constructor overwrites it, so it holds only the newest ad's
     * reward and callback.
     */
    static Pair<LASReward, LASInterstitial.InterstitialCallback> lastReward;

    private LASAdManager() {
    }

    /**
     * Finish ad manually.
     */
    public static void finishAd() {
        // Does nothing until an AdDialog has been built. The pair is not cleared afterwards, so
        // calling this twice calls onFinished twice with the same reward.
        if (lastReward != null && lastReward.second != null) {
            lastReward.second.onFinished(lastReward.first);
        }
    }

    /**
     * Requests an advertisement.
     *
     * @param adType   advertisement type
     * @param national national
     * @param language language
     * @param callback server callback
     */
    @SuppressWarnings("unchecked")
    public static void requestAdvertisement(final AdType adType, final String national, final String language, GetCallback<LASCreative> callback) {
        AbstractCommand request = new AdRequest(AbstractCommand.CommandType.REQ_AD, adType, national, language);
        request.execute2(callback);
    }

    public static void trackAdvertisement(final LASCreative creative, final TrackType trackType) {
        // Reads the device's national and language values from DeviceInfo each time it is called.
        trackAdvertisement(creative, trackType, DeviceInfo.getNational(), DeviceInfo.getLanguage());
    }

    public static void trackAdvertisement(final LASCreative creative, final TrackType trackType, final String national, final String language) {
        AbstractCommand request = new AdRequest(AbstractCommand.CommandType.TRACK_AD, creative, trackType, national, language);
        // The cast picks the execute2 overload that takes an LASCallback.
        request.execute2((LASCallback) null);
    }

    /**
     * Package-private; LASInstallReceiver calls it after it finds a stored click track for a newly
     * installed package.
     */
    static void reportAdvertisement(final String scheduleId,final String locale,final String language){
        AbstractCommand request = new AdRequest(scheduleId,locale,language);
        request.execute2((LASCallback)null);
    }

    public enum TrackType {
        /**
         * Each step carries the string code that getStep returns: "0", "1" or "2".
         */
        DISPLAY("0"), CLICK("1"), INSTALL("2");

        private String step;

        TrackType(String step) {
            this.step = step;
        }

        public String getStep() {
            return step;
        }
    }

    public enum AdType {
        CUSTOM("0"), INTERSTITIAL("1");

        private String name;

        AdType(String name) {
            this.name = name;
        }

        /**
         * Returns the numeric code ("0" or "1"), not the constant's name, which name() gives.
         */
        public String getName() {
            return name;
        }
    }

}
