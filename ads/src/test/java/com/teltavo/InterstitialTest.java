/*
 * Runs LASInterstitial against the test server and records each callback as a string in steps, so
 * a test can compare the whole sequence at once. The tests cover a full load, show, click and
 * finish; a missing creative (101); a creative for an already installed app (10001), which loads
 * once the filter is disabled; and failures of both the ad request and the image download.
 */
package com.teltavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;
import com.teltavo.callback.SaveCallback;
import com.teltavo.exception.LASException;

import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** J24: LASInterstitial load, show, click, dismiss, destroy; and the reward hand-off of J25. */
public class InterstitialTest extends AdTestBase {
    /**
     * Bytes uploaded as image/png for the creatives' media.
     */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    /**
     * Copy-on-write, so the test can read it while the callbacks add to it.
     */
    final List<String> steps = new CopyOnWriteArrayList<>();
    final LASInterstitial.InterstitialCallback callback = new LASInterstitial.InterstitialAdapter() {
        @Override
        public void onLoaded() {
            steps.add("loaded");
        }

        @Override
        public void onFailed(LASException e) {
            steps.add("failed " + e.getCode());
        }

        @Override
        public void onShown() {
            steps.add("shown");
        }

        @Override
        public void onClicked() {
            steps.add("clicked");
        }

        @Override
        public void onFinished(LASReward reward) {
            // For a creative built with 5 coins this records "finished 5 game".
            steps.add("finished " + reward.getCoins() + " " + reward.getUrlSchema());
        }
    };

    /** Uploads an image as a public file and returns its URL. */
    static String upload(String name) {
        final LASFile file = new LASFile(name, PNG, "image/png");
        final Result<Void> r = new Result<>();
        LASFileManager.saveInBackground(file, new SaveCallback() {
            @Override
            public void done(LASException e) {
                r.set(null, e);
            }
        });
        // Waits for the save, so the file's URL is set before it is returned.
        r.get();
        return file.getUrl();
    }

    static Activity activity() {
        // setup() brings a plain activity to resumed, to host the dialog and to receive started
        // intents.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void loadShowClickDismissDestroy() {
        String id = server.putObject("_Creative", creative("1", 5, upload("port.png"), upload("land.png")));
        Activity activity = activity();
        final LASInterstitial ad = LASInterstitial.from(activity).callback(callback).build();
        // load() reports through the callback, so the test polls for "loaded" before checking
        // isReady.
        ad.load();
        waitFor(() -> steps.contains("loaded"));
        assertTrue(ad.isReady());

        ad.show();
        // show() opens an AdDialog and sends the display tracking, step "0".
        AdDialog dialog = (AdDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        tracked("0", id);
        // The clicked view is the first child of the content view's first child; the click sends
        // step "1", starts the store page for PKG and closes the dialog.
        ViewGroup content = (ViewGroup) dialog.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(0).performClick();
        tracked("1", id);
        assertEquals("market://details?id=" + PKG, shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(dialog.isShowing());

        // finishAd hands the reward to onFinished, which ends the expected sequence.
        LASAdManager.finishAd();
        assertEquals(Arrays.asList("loaded", "shown", "clicked", "finished 5 game"), steps);
        // The dismiss started the next load; destroy drops its result.
        ad.destroy();
    }

    @Test
    public void noCreativeReachesTheCallbacksAs101() {
        // With no creative stored, a direct request fails with 101, and the interstitial's
        // loadOnce fails with it too.
        assertEquals(101, request(LASAdManager.AdType.INTERSTITIAL).error().getCode());

        LASInterstitial ad = new LASInterstitial(activity(), callback);
        ad.loadOnce();
        waitFor(() -> !steps.isEmpty());
        assertEquals(Arrays.asList("failed 101"), steps);
    }

    @Test
    public void creativeOfInstalledAppIsSkipped() {
        PackageInfo installed = new PackageInfo();
        installed.packageName = PKG;
        // PKG now counts as installed, so the only creative promotes an app already on the device.
        shadowOf(app.getPackageManager()).installPackage(installed);
        server.putObject("_Creative", creative("1", 0, upload("port.png"), upload("land.png")));

        LASInterstitial ad = new LASInterstitial(activity(), callback);
        ad.loadOnce();
        waitFor(() -> !steps.isEmpty());
        assertEquals(Arrays.asList("failed 10001"), steps);
        assertFalse(ad.isReady());

        // With disableFilter the same creative loads.
        LASInterstitial.from(activity()).callback(callback).disableFilter().build().loadOnce();
        waitFor(() -> steps.size() == 2);
        assertEquals("loaded", steps.get(1));
    }

    /** A server that answers 404 with no body, as the ad server and then as the image host. */
    @Test
    public void loadFailuresReachTheCallbacks() throws Exception {
        HttpServer failing = answering(404, null);
        String at = "http://127.0.0.1:" + failing.getAddress().getPort();
        // First the ad request itself fails; baseUrl is restored in finally, so later calls reach
        // the test server.
        pointAt(at + "/2.0");
        try {
            new LASInterstitial(activity(), callback).loadOnce();
            waitFor(() -> !steps.isEmpty());
        } finally {
            pointAt(baseUrl);
        }
        assertTrue(steps.get(0), steps.get(0).startsWith("failed "));

        // Then the creative loads, but both image URLs point at the 404 server, so the download
        // fails.
        server.putObject("_Creative", creative("1", 0, at + "/none.png", at + "/none.png"));
        LASInterstitial ad = new LASInterstitial(activity(), callback);
        ad.loadOnce();
        waitFor(() -> steps.size() > 1);
        assertTrue(steps.get(1), steps.get(1).startsWith("failed "));
        ad.destroy();
        failing.stop(0);
    }
}
