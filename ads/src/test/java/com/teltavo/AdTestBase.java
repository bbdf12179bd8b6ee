/*
 * Shared setup for the ads tests on top of SdkTestBase. It attaches the tracking queue to each
 * test's SDK, builds creative records in the server's shape, wraps an ad request in a Result and
 * polls the server's recorded trackings.
 */
package com.teltavo;

import com.teltavo.callback.GetCallback;
import com.teltavo.exception.LASException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;

import unnamed.DiskCache;

/** The ads tests' app side: seeds creatives, asks for them and reads back trackings. */
public abstract class AdTestBase extends SdkTestBase {
    static final String PKG = "com.example.game";
    /**
     * Set by the first test; later tests rebuild the queue by reflection instead of loading the
     * class.
     */
    private static boolean trackQueueLoaded;

    /**
     * AdTrackEvent joins the hub and picks its cache directory once, when its class loads; each
     * test starts the SDK again (a new hub) with new app directories, so the queue is joined anew.
     */
    @Before
    public void joinTrackQueue() throws Exception {
        if (!trackQueueLoaded) {
            // Forcing the load here makes that one-time setup run against the first test's SDK.
            Class.forName(AdTrackEvent.class.getName());
            trackQueueLoaded = true;
            return;
        }
        Field cache = AdTrackEvent.class.getDeclaredField("cache");
        cache.setAccessible(true);
        // A new disk cache in the current app's AdAnalyticsCache directory replaces the static
        // field, with the same limits LASQuery passes for its cache.
        cache.set(null, new DiskCache(LASConfig.getCacheFileHandle("AdAnalyticsCache"), 2097152, 500));
        Constructor<AdTrackEvent> c = AdTrackEvent.class.getDeclaredConstructor();
        c.setAccessible(true);
        // A new instance is registered as a listener on this SDK's eventually job.
        LASConfig.getEventuallyJob().addListener(c.newInstance());
    }

    /** A creative as the back end keeps it: type "1" interstitial or "0" custom. */
    static Map<String, Object> creative(String type, int coins, String large, String medium) {
        Map<String, Object> media = new HashMap<>();
        media.put("large", large);
        media.put("medium", medium);
        Map<String, Object> promote = new HashMap<>();
        promote.put("appStoreId", PKG);
        promote.put("urlSchema", "game");
        Map<String, Object> c = new HashMap<>();
        c.put("type", type);
        c.put("title", "Game");
        c.put("media", media);
        c.put("promote", promote);
        c.put("reward", Collections.singletonMap("coins", coins));
        return c;
    }

    static Result<LASCreative> request(LASAdManager.AdType type) {
        // The callback fills the Result with either the creative or the error, and the caller
        // reads it with get() or error().
        final Result<LASCreative> r = new Result<>();
        LASAdManager.requestAdvertisement(type, "us", "en", new GetCallback<LASCreative>() {
            @Override
            public void done(LASCreative creative, LASException e) {
                r.set(creative, e);
            }
        });
        return r;
    }

    /** Waits for the tracking of this step and schedule on the server. */
    Map<String, Object> tracked(final String step, final String scheduleId) {
        // A one-element array, so that the lambda can hand the match back.
        final Map<String, Object>[] found = new Map[1];
        // Polls until a recorded tracking matches both the step and the schedule id, then returns
        // the first match.
        waitFor(() -> {
            for (Map<String, Object> t : server.recorded("tracking")) {
                if (step.equals(t.get("step")) && scheduleId.equals(t.get("scheduleId"))) {
                    found[0] = t;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
