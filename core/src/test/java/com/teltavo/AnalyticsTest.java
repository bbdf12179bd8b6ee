/*
 * Drives the analytics calls with a Robolectric activity and reads back what the server recorded
 * under "analytics" and "payment". records gathers one group, such as "Session", "PageView" or
 * "customEvent", over all batches received; events and transitions then filter it. Every check
 * waits with waitFor because uploads happen in the background. Each test starts with analytics on
 * and a 30-second session continuation. After each test the event cache must empty, so no batch
 * leaks into the next test.
 */
package com.teltavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** J19 analytics: sessions, pages, events and purchases uploaded to the stand-in server. */
public class AnalyticsTest extends SdkTestBase {
    private Activity activity;

    @Before
    public void startAnalytics() {
        LASAnalytics.setAnalyticsEnabled(true);
        LASAnalytics.setSessionContinueSecond(30);
        activity = Robolectric.buildActivity(Activity.class).create().get();
    }

    /** A batch is deleted only once its reply reached the bus thread through the main looper. */
    @After
    public void drainCache() {
        waitFor(() -> AnalyticsEvent.getCache().getFiles(1) == null);
    }

    @Test
    public void tracksSessionsPagesEventsAndPurchases() {
        waitFor(() -> LASInstallation.getCurrentInstallation().getCreatedAt() != null); // saved by the start
        LASAnalytics.onResume(activity);
        LASAnalytics.onPageStart("home");
        LASAnalytics.logEvent("share", Collections.singletonMap("to", "mail"));
        LASAnalytics.onPageEnd("home");
        LASAnalytics.onPause(activity);
        LASAnalytics.logPurchase(new LASProduct("coins", LASProduct.TYPE_IN_APP, 990000, "USD"),
                LASPayment.Status.BILLING_RESPONSE_RESULT_OK);

        // The session record comes from the pause and the payment is recorded under its own name,
        // so the wait covers both before any check.
        waitFor(() -> records("Session").size() == 1 && !server.recorded("payment").isEmpty());
        Map<String, Object> event = records("customEvent").get(0);
        assertEquals("share", event.get("eventId"));
        assertEquals("mail", ((Map<?, ?>) event.get("attrs")).get("to"));
        assertEquals(records("Session").get(0).get("userCreateTime"), event.get("userCreateTime"));
        // The first PageView is the entry into "home": its from side is null, so its url is the
        // start marker and its referer is the page entered.
        assertEquals("home", records("PageView").get(0).get("referer"));
        Map<String, Object> payment = server.recorded("payment").get(0);
        assertEquals("coins", payment.get("productId"));
        // The status is compared as the string "3", not as a number.
        assertEquals("3", payment.get("status"));
        // The purchase is logged after onPause yet carries the same session id as the Session
        // record.
        assertEquals(records("Session").get(0).get("sessionId"), payment.get("sessionId"));
        // drainCache checks only the event cache, so the payment cache is drained here.
        waitFor(() -> PaymentEvent.getCache().getFiles(1) == null);
    }

    @Test
    public void sessionRecordsDurationAndTimesOut() throws Exception {
        // With 1 second, a pause longer than a second ends the session.
        LASAnalytics.setSessionContinueSecond(1);
        long start = System.currentTimeMillis();
        LASAnalytics.onResume(activity);
        Thread.sleep(1100);
        LASAnalytics.onPause(activity);
        // Elapsed time is rounded up to whole seconds: 1150 ms gives (1150 + 999) / 1000 = 2. The
        // recorded duration must lie between 2 and that value, so after the 1100 ms sleep it is
        // counted in seconds rounded up.
        long seconds = (System.currentTimeMillis() - start + 999) / 1000;
        waitFor(() -> records("Session").size() == 1);
        Map<String, Object> first = records("Session").get(0);
        long duration = ((Number) first.get("duration")).longValue();
        assertTrue("duration " + duration, duration >= 2 && duration <= seconds);

        LASAnalytics.onResume(activity); // within the second: the same session goes on
        LASAnalytics.onPause(activity);
        waitFor(() -> records("Session").size() == 2);
        assertEquals(first.get("sessionId"), records("Session").get(1).get("sessionId"));

        Thread.sleep(1100); // past the timeout: a new session
        LASAnalytics.onResume(activity);
        LASAnalytics.onPause(activity);
        waitFor(() -> records("Session").size() == 3);
        assertNotEquals(first.get("sessionId"), records("Session").get(2).get("sessionId"));
    }

    @Test
    public void pageTransitionCarriesTheLeftPage() throws Exception {
        LASAnalytics.onResume(activity);
        LASAnalytics.onPageStart("list");
        // Over one second on "list", so its rounded-up duration is at least 2.
        Thread.sleep(1100);
        LASAnalytics.onPageEnd("list");
        // Starting "detail" closes the transition out of "list": its record has url "list" and
        // referer "detail".
        LASAnalytics.onPageStart("detail");
        waitFor(() -> !transitions("list").isEmpty());
        Map<String, Object> page = transitions("list").get(0);
        assertEquals("detail", page.get("referer"));
        assertTrue(((Number) page.get("duration")).intValue() >= 2);
        // The transition shares its session with the first PageView record, the entry into "list".
        assertEquals(records("PageView").get(0).get("sessionId"), page.get("sessionId"));
    }

    @Test
    public void batchIsKeptWhileTheServerFailsAndSentOnce() throws Exception {
        // Port 0 lets the system choose a free port; each request body is stored and answered with
        // status 500 and no body.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> failed = new CopyOnWriteArrayList<String>();
        failing.createContext("/", exchange -> {
            failed.add(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        try {
            TestUtils.useAnalyticsServer("http://127.0.0.1:" + failing.getAddress().getPort() + "/2.0/ana/at");
            LASAnalytics.logEvent("offline");
            // Waits until the failing server has seen the batch, so "offline" was tried and
            // refused before the real server is restored.
            waitFor(() -> failed.toString().contains("offline"));
        } finally {
            // Restored in finally so a failed wait does not leave later tests pointing at the
            // failing server.
            TestUtils.useAnalyticsServer(baseUrl + "/ana/at");
            failing.stop(0);
        }
        LASAnalytics.logEvent("online");
        // "offline" also arrives, so the refused batch stayed in the cache and was sent again.
        waitFor(() -> events().contains("online"));
        assertTrue(events().contains("offline"));
        LASAnalytics.logEvent("later");
        waitFor(() -> events().contains("later"));
        // Exactly three after "later" shows the once-refused batch was delivered only once.
        assertEquals(3, events().size());
    }

    /** A pause before any resume with analytics on (the first one came while it was off). */
    @Test
    public void pauseWithNoSessionRunning() throws Exception {
        // The static tracker is cleared by reflection so the first resume below finds none.
        Field tracker = LASAnalytics.class.getDeclaredField("sessionTracker");
        tracker.setAccessible(true);
        tracker.set(null, null); // as in a new process
        LASAnalytics.setAnalyticsEnabled(false);
        // This resume comes while analytics is off, so the pause after enabling has no session to
        // end; the next resume and pause must still yield a Session record.
        LASAnalytics.onResume(activity);
        LASAnalytics.setAnalyticsEnabled(true);
        LASAnalytics.onPause(activity);
        LASAnalytics.onResume(activity);
        LASAnalytics.onPause(activity);
        waitFor(() -> records("Session").size() == 1);
    }

    /** An unreadable cached record is dropped with its batch and holds back no later one. */
    @Test
    public void unreadableCachedRecordIsDropped() {
        // An entry whose data stops mid-JSON, filed under the customEvent group.
        ILASCache.Entry truncated = ILASCache.Entry.createEntry("customEvent", "2.0", null, null);
        truncated.mData = "{\"eventId\":";
        AnalyticsEvent.getCache().put(truncated);
        LASAnalytics.logEvent("after");
        // "after" arriving shows the bad entry held nothing back; @After then checks the cache is
        // empty, so the bad entry was dropped as well.
        waitFor(() -> events().contains("after"));
    }

    /** Listeners that join the hub while a post is delivered leave that delivery whole. */
    @Test
    public void listenersJoinDuringDelivery() {
        // Copy-on-write because the UI callbacks add names on another thread while waitFor reads.
        final List<String> told = new CopyOnWriteArrayList<String>();
        for (final String name : new String[] {"a", "b"}) {
            LASConfig.getEventuallyJob().addListener(new EventAdapter() {
                @Override
                public void onEvent(Object data) {
                    // Adds a listener while notifyListeners is still delivering to a and b; both
                    // must still get onUIEvent.
                    LASConfig.getEventuallyJob().addListener(new EventAdapter() {
                    });
                }

                @Override
                public void onUIEvent(Object data) {
                    told.add(name);
                }
            });
        }
        LASConfig.getEventuallyJob().notifyListeners();
        waitFor(() -> told.containsAll(Arrays.asList("a", "b")));
    }

    private List<Object> events() {
        List<Object> ids = new ArrayList<Object>();
        for (Map<String, Object> event : records("customEvent")) {
            ids.add(event.get("eventId"));
        }
        return ids;
    }

    /** Every record of a group, over all batches received. */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> records(String group) {
        List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
        // Each recorded batch maps group names to record lists; a batch without the group is
        // skipped.
        for (Map<String, Object> batch : server.recorded("analytics")) {
            if (batch.get(group) != null) {
                all.addAll((List<Map<String, Object>>) batch.get(group));
            }
        }
        return all;
    }

    private List<Map<String, Object>> transitions(String from) {
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> page : records("PageView")) {
            // Keeps only records leaving the named page, whose url is that page.
            if (from.equals(page.get("url"))) {
                found.add(page);
            }
        }
        return found;
    }

}
