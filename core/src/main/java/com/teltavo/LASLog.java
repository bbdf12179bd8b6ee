/*
 * Gates Android logcat output by level for the SDK. Every level method compares its Android Log
 * priority with LASConfig.getLogLevel() and writes only at or above it, using the LAS_LOGGER tag
 * when none is given. A separate DebugLogger writes only while debugEnabled is true, regardless of
 * the configured level.
 */
package com.teltavo;

import android.util.Log;
import android.widget.Toast;

import com.teltavo.exception.LASException;

public class LASLog {
    public static final DebugLogger debugLogger = new DebugLogger();

    static boolean debugEnabled = false;


    /**
     * The tag is not consulted. With a configured level of Log.WARN (5), DEBUG (3) and INFO (4)
     * calls are dropped while WARN and ERROR (6) pass.
     */
    static boolean isLoggable(int level, String tag) {
        return level >= LASConfig.getLogLevel();
    }

    public static void t(String content) {
        // Shows a short toast through the application context; this output ignores the log level.
        Toast.makeText(LASConfig.getApplicationContext(), content,
                Toast.LENGTH_SHORT).show();
    }

    public static void d(String content) {
        if (isLoggable(Log.DEBUG, "LAS_LOGGER")) {
            d("LAS_LOGGER", content);
        }
    }

    public static void d(String tag, String content) {
        if (isLoggable(Log.DEBUG, tag)) {
            Log.d(tag, content);
        }
    }

    public static void e(String content) {
        if (isLoggable(Log.ERROR, "LAS_LOGGER")) {
            e("LAS_LOGGER", content);
        }
    }

    public static void e(String tag, String content) {
        if (isLoggable(Log.ERROR, tag)) {
            Log.e(tag, content);
        }
    }

    /**
     * Despite its name, tag is written as the message under the LAS_LOGGER tag. For a LASException
     * only its message is logged, without the stack trace.
     */
    public static void e(String tag, Throwable tr) {
        if (isLoggable(Log.ERROR, "LAS_LOGGER")) {
            try {
                if (!(tr instanceof LASException)) {
                    Log.e("LAS_LOGGER", tag, tr);
                } else {
                    Log.e("LAS_LOGGER", tr.getMessage());
                }
            } catch (Exception e) {
                // 忽略日志输出时的异常
            }
        }
    }

    /**
     * Other throwables log msg with their stack trace, while a LASException logs only its own
     * message under the given tag.
     */
    public static void e(String tag, String msg, Throwable tr) {
        if (isLoggable(Log.ERROR, tag)) {
            try {
                if (!(tr instanceof LASException)) {
                    Log.e(tag, msg, tr);
                } else {
                    Log.e(tag, tr.getMessage());
                }
            } catch (Exception e) {
                // 忽略日志输出时的异常
            }
        }
    }

    public static void i(String content) {
        if (isLoggable(Log.INFO, "LAS_LOGGER")) {
            i("LAS_LOGGER", content);
        }
    }

    public static void i(String tag, String content) {
        if (isLoggable(Log.INFO, tag)) {
            Log.i(tag, content);
        }
    }

    public static void v(String content) {
        if (isLoggable(Log.VERBOSE, "LAS_LOGGER")) {
            v("LAS_LOGGER", content);
        }
    }

    public static void v(String tag, String content) {
        if (isLoggable(Log.VERBOSE, tag)) {
            Log.v(tag, content);
        }
    }

    public static void w(String content) {
        if (isLoggable(Log.WARN, "LAS_LOGGER")) {
            w("LAS_LOGGER", content);
        }
    }

    public static void w(String tag, String content) {
        if (isLoggable(Log.WARN, tag)) {
            Log.w(tag, content);
        }
    }

    /**
     * Switched on by the package-level debugEnabled flag rather than the log level; info, error
     * and debug hand each message to dump after writing it to logcat.
     */
    public static class DebugLogger {

        DebugLogger() {
        }

        private static void dump(String klass, String msg) {
        }

        public void info(String klass, String msg) {
            if (debugEnabled) {
                Log.i(klass, msg);
                dump(klass, msg);
            }
        }

        public void error(String klass, String msg) {
            if (debugEnabled) {
                Log.e(klass, msg);
                dump(klass, msg);
            }
        }

        /**
         * Logs the full stack trace text at error level and does not pass it to dump.
         */
        public void logException(String klass, Exception ex) {
            if (debugEnabled) {
                Log.e(klass, Log.getStackTraceString(ex));
            }
        }

        public void debug(String klass, String msg) {
            if (debugEnabled) {
                Log.d(klass, msg);
                dump(klass, msg);
            }
        }
    }
}
