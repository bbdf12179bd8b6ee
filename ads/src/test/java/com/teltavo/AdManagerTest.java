/*
 * Tests the ad manager against the base class's test server. A custom creative is requested and
 * its fields are checked, then display and click trackings are read back. A tracking that fails to
 * send must stay in the disk queue and go out with the next one.
 */
package com.teltavo;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

import org.junit.Test;

/** J23: LASAdManager.requestAdvertisement and trackAdvertisement. */
public class AdManagerTest extends AdTestBase {

    @Test
    public void requestCreativeAndTrackIt() {
        // The stored creatives are one of type 1 and one of type 0; the CUSTOM request must pick
        // the second, whose id is kept.
        server.putObject("_Creative", creative("1", 5, "http://a/l.png", "http://a/m.png"));
        String id = server.putObject("_Creative", creative("0", 5, "http://a/l.png", "http://a/m.png"));

        // An app with a default ACL for its own objects (a creative is read-only and takes none).
        LASACL.setDefaultACL(new LASACL(), false);
        LASCreative creative;
        try {
            creative = request(LASAdManager.AdType.CUSTOM).get();
        } finally {
            // Reset in finally, so a failed request does not leave the default ACL set for later
            // tests.
            LASACL.setDefaultACL(null, false);
        }
        assertEquals(id, creative.getObjectId());
        assertEquals(id, creative.getScheduleId());
        assertEquals("Game", creative.getTitle());
        assertEquals(PKG, creative.getAppStoreId());
        assertEquals(5, creative.getCoins());
        assertEquals("http://a/l.png", creative.getMediaLarge());

        ILASCache.Entry empty = ILASCache.Entry.createEntry("TrackAd", "2.0");
        AdTrackEvent.getCache().put(empty); // an unreadable record, dropped on the way
        LASAdManager.trackAdvertisement(creative, LASAdManager.TrackType.DISPLAY);
        // Display is step "0"; it also carries the app id, the channel and this installation's id.
        Map<String, Object> t = tracked("0", id);
        assertEquals(APP_ID, t.get("sourceAppId"));
        assertEquals("test", t.get("channel"));
        assertEquals(LASInstallation.getCurrentInstallation().getInstallationId(), t.get("appUserId"));
        // Click is step "1", and the extra arguments come back as the tracking's national.
        LASAdManager.trackAdvertisement(creative, LASAdManager.TrackType.CLICK, "fr", "fr");
        assertEquals("fr", tracked("1", id).get("national"));
        // Passes once every queued record, the unreadable one included, has left the disk cache
        // and getFiles returns null.
        waitFor(() -> AdTrackEvent.getCache().getFiles(50) == null);
    }

    @Test
    public void trackingKeptWhileServerFailsIsSentLater() throws Exception {
        String id = server.putObject("_Creative", creative("0", 0, "http://a/l.png", "http://a/m.png"));
        LASCreative creative = request(LASAdManager.AdType.CUSTOM).get();

        // A server that takes each call and drops the connection, until the tracking came.
        ServerSocket failing = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        // accept gives up after 20 seconds, so a tracking that never comes fails the test instead
        // of hanging it.
        failing.setSoTimeout(20000);
        TestUtils.useRestServer("http://127.0.0.1:" + failing.getLocalPort() + "/2.0");
        LASAdManager.trackAdvertisement(creative, LASAdManager.TrackType.DISPLAY);
        String line;
        do {
            // Each connection is read for its request line and closed with no answer, so every
            // call fails; calls other than the tracking POST just go round the loop.
            Socket call = failing.accept();
            line = new BufferedReader(new InputStreamReader(call.getInputStream())).readLine();
            call.close();
        } while (line == null || !line.startsWith("POST /2.0/trackings"));
        failing.close();
        // The failed display tracking is kept as exactly one queued record.
        assertEquals(1, AdTrackEvent.getCache().getFiles(50).size());

        TestUtils.useRestServer(baseUrl);
        LASAdManager.trackAdvertisement(creative, LASAdManager.TrackType.CLICK);
        // Both the kept display and the new click reach the working server, leaving two trackings
        // and an empty queue.
        tracked("0", id);
        tracked("1", id);
        waitFor(() -> AdTrackEvent.getCache().getFiles(50) == null);
        assertEquals(2, server.recorded("tracking").size());
    }
}
