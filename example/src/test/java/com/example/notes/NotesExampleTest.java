/*
 * Runs NotesExample under Robolectric against a StandInServer started in-process, pointing the
 * SDK's REST, file and analytics addresses at it. The example reports through callbacks, so the
 * test pumps the main looper until onFinished sets a flag or 30 seconds pass. It then checks the
 * printed text.
 */
package com.example.notes;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.teltavo.TestUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * Runs the example app under Robolectric against the stand-in server, started in-process, and
 * prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesExampleTest {
    @Test
    public void runsTheExample() throws Exception {
        StandInServer server = new StandInServer("exampleApp", "exampleKey", "exampleMaster");
        // Port 0 lets the server pick a free port, and start returns the port it took.
        String url = "http://127.0.0.1:" + server.start(0) + "/2.0";
        TestUtils.useRestServer(url);
        TestUtils.useFileServer(url);
        TestUtils.useAnalyticsServer(url + "/ana/at");
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        final AtomicBoolean finished = new AtomicBoolean();
        // Autoflush is on, so each println reaches the buffer right away.
        new NotesExample(new PrintStream(printed, true), () -> finished.set(true))
                .run(RuntimeEnvironment.getApplication(), "exampleApp", "exampleKey", "alice");
        long end = System.currentTimeMillis() + 30000;
        // Idling the main looper runs whatever was posted to it, and the short sleep gives other
        // threads time. When the deadline passes, the loop ends without finishing, and the
        // assertions fail with the printed text as their message.
        while (!finished.get() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // The server is stopped before the assertions, so a failed check does not leave it
        // running.
        server.stop();
        String text = printed.toString("UTF-8");
        System.out.print(text);
        assertTrue(text, text.contains("signed up: alice"));
        assertTrue(text, text.contains("found: Buy milk") && text.contains("found: Call Bob"));
        // Exactly 2, because only alice's two notes exist on this server.
        assertTrue(text, text.contains("count: 2"));
    }
}
