package com.teltavo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.teltavo.exception.LASException;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import unnamed.AbstractCommand;

/**
 * The app side of a test: starts the stand-in server on a free port, points the SDK at it and
 * starts the SDK; results of callbacks are awaited while the main looper runs (Volley delivers
 * there).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected static final String APP_ID = "testAppId";
    protected static final String CLIENT_KEY = "testClientKey";
    protected static final String MASTER_KEY = "testMasterKey";

    protected StandInServer server;
    protected Application app;
    protected String baseUrl;

    @Before
    public void startServer() {
        // Reset before every test, so a value left by an earlier test does not carry over.
        AbstractCommand.useLongTimeout = false;
        server = new StandInServer(APP_ID, CLIENT_KEY, MASTER_KEY);
        // Port 0 lets the system pick a free port, which start returns for the URL.
        baseUrl = "http://127.0.0.1:" + server.start(0) + "/2.0";
        // The URLs are set before initialize, so requests made during the start already go to this
        // server.
        pointAt(baseUrl);
        app = RuntimeEnvironment.getApplication();
        LASConfig.initialize(app, APP_ID, CLIENT_KEY);
    }

    @After
    public void stopServer() {
        // Forgets the SDK's in-memory current user, installation and passport, so the next test
        // does not start with them.
        TestUtils.clearCurrentUserFromMemory();
        TestUtils.clearCurrentInstallationFromMemory();
        TestUtils.clearCurrentPassportFromMemory();
        server.stop();
    }

    protected static void pointAt(String url) {
        TestUtils.useRestServer(url);
        TestUtils.useFileServer(url);
        // All three endpoints use one server; analytics requests go under the /ana/at path.
        TestUtils.useAnalyticsServer(url + "/ana/at");
    }

    /** A server on 127.0.0.1 that answers every call with this status and body (null: none). */
    protected static HttpServer answering(final int status, final String body) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            // Reading the request body to its end before replying lets the client finish sending.
            while (in.read(new byte[4096]) > 0) {
                // the request is read whole before the answer
            }
            byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
            // A length of -1 tells HttpServer there is no response body, so writing the empty
            // array then adds nothing.
            exchange.sendResponseHeaders(status, body == null ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        s.start();
        return s;
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    protected static void waitFor(Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.met()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling the main looper runs the callbacks posted there. The 5 ms sleep gives
            // background threads time between checks.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected interface Condition {
        boolean met();
    }

    /** What a callback delivered. */
    protected static class Result<T> {
        public volatile boolean done;
        public volatile T value;
        public volatile LASException error;

        public void set(T value, LASException error) {
            this.value = value;
            this.error = error;
            // done is written last and all three fields are volatile, so a thread that sees done
            // as true also sees value and error.
            this.done = true;
        }

        /** Waits for the callback and returns its value; fails on an error. */
        public T get() {
            waitFor(() -> done);
            if (error != null) {
                throw new AssertionError("callback error " + error.getCode() + ": " + error.getMessage(), error);
            }
            return value;
        }

        /** Waits for the callback and returns its error, failing when there is none. */
        public LASException error() {
            waitFor(() -> done);
            assertTrue("expected an error", error != null);
            return error;
        }
    }
}
