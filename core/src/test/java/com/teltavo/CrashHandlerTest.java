/*
 * Checks the crash handler both ways. Enabled, it would end this JVM, so the test starts a second
 * JVM that runs CrashingApp through JUnitCore. It then reads that JVM's output, its exit code and
 * the crash log written into a temporary directory used as external storage. Disabled, a
 * LASCrashHandler in this JVM must pass an uncaught exception on to the default handler set before
 * it.
 */
package com.teltavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;
import android.os.Process;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

/** J22 crash log: enabled, the handler writes the log and ends the process; disabled, it hands on. */
public class CrashHandlerTest extends SdkTestBase {

    @Test
    public void enabledHandlerWritesTheLogAndEndsTheProcess() throws Exception {
        // The process end would end this JVM too, so the crashing app runs in a JVM of its own.
        File dir = Files.createTempDirectory("sdcard").toFile();
        File out = new File(dir, "out.txt");
        // The child gets this JVM's java and classpath, plus the temporary directory as the system
        // property sdcard.
        List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "-Dsdcard=" + dir));
        // Robolectric settings are copied so the child runs under the same configuration.
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("robolectric.")) {
                cmd.add("-D" + key + "=" + System.getProperty(key));
            }
        }
        cmd.addAll(Arrays.asList(JUnitCore.class.getName(), CrashingApp.class.getName()));
        try {
            // Output and errors go to one file, so each failed assertion can print all of it.
            java.lang.Process child = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
            if (!child.waitFor(300, TimeUnit.SECONDS)) {
                child.destroyForcibly();
                fail("the crashing app did not end");
            }
            String output = new String(Files.readAllBytes(out.toPath()), "UTF-8");
            // The child must exit with code 10, and its shutdown hook must report the process
            // killed.
            assertEquals(output, 10, child.exitValue());
            assertTrue(output, output.contains("killed: true"));
            // The log is named after the package and sits at the top of the storage directory.
            String log = new String(Files.readAllBytes(new File(dir, "LAS_CrashLog_" + app.getPackageName()).toPath()), "UTF-8");
            assertTrue(log, log.startsWith("crash created at ") && log.contains("IllegalStateException: boom"));
        } finally {
            // Reverse order deletes files before the directories that hold them.
            Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    @Test
    public void disabledHandlerHandsOnToThePreviousOne() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handed = new CopyOnWriteArrayList<Throwable>();
        // Installed as the previous handler; it records what it receives.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handed.add(e));
        try {
            // Created but never enabled.
            new LASCrashHandler();
            crashOnAThread();
            assertEquals("boom", handed.get(0).getMessage());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    private static void crashOnAThread() throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.start();
        // An uncaught exception is handed to the default handler on the dying thread before it
        // ends, so after join the list is filled.
        thread.join();
    }

    /** The app run by the forked JVM: the handler enabled, a thread crashes. */
    public static class CrashingApp extends SdkTestBase {
        @Test
        public void crash() throws Exception {
            // External storage points at the directory passed in and is mounted, so the log can be
            // written there.
            ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("sdcard")));
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // Prints at JVM shutdown whether the process was killed; the parent looks for that
            // line.
            Runtime.getRuntime().addShutdownHook(new Thread(
                    () -> System.out.println("killed: " + ShadowProcess.wasKilled(Process.myPid()))));
            new LASCrashHandler().enableCrashHandler(true);
            crashOnAThread();
        }
    }
}
