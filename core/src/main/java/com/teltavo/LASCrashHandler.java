package com.teltavo;

import android.util.Log;

import com.teltavo.utils.FileHandles;

/**
 * The LASCrashHandler can intercept uncaught Java exceptions. When enabled, it writes the
 * stack trace to a file on the sdcard named "LAS_CrashLog_" + package name and kills the process.
 */
public class LASCrashHandler implements Thread.UncaughtExceptionHandler {

  private static final String TAG = LASCrashHandler.class.getName();

  /**
   * The handler that was installed before this one, captured at construction.
   */
  private final Thread.UncaughtExceptionHandler defaultHandler;
  private boolean enabled;
  private static FileHandles.FileHandle crashLogFile;

  /**
   * Installs this instance as the default uncaught exception handler.
   */
  public LASCrashHandler() {
    // Constructing an instance replaces the global handler. While disabled, this instance forwards
    // to the previous handler.
    defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler(this);
  }

  /**
   * Set true turn on CrashHandler. Set false turn off, the default value is false.
   *
   * @param enable the flag when it is true make crash handling turn on.
   */
  public void enableCrashHandler(boolean enable) {
    enabled = enable;
  }

  private boolean isDisabled() {
    return !enabled;
  }

  @Override
  public void uncaughtException(Thread thread, Throwable ex) {
    if (isDisabled()) {
      if (defaultHandler != null) {
        LASLog.w(TAG, "Use default UncaughtExceptionHandler because the LASCrashHandler is disabled.");
        defaultHandler.uncaughtException(thread, ex);
      } else {
        // With no previous handler, the exception is only logged and the failing thread ends.
        LASLog.w(TAG, "No UncaughtExceptionHandler exists. ");
      }
      return;
    }

    writeCrashLog(thread, ex);
  }

  /**
   * Writes the crash into the file named "LAS_CrashLog_"
   * + {@link LASConfig#getApplicationContext()#getPackageName}, then kills the process.
   *
   * @param thread    the crash Thread.
   * @param throwable Throwable to record.
   */
  private void writeCrashLog(Thread thread, Throwable throwable) {
    // make sure crash message recorded firstly
    getCrashLogFile().writeString(
            "crash created at " + System.currentTimeMillis() + "\n"
                    + Log.getStackTraceString(throwable), true);
    // Logging comes after the file write and before the kill, because nothing runs after the
    // process dies.
    LASLog.e(TAG, throwable);

    // kill current process and finish.
    android.os.Process.killProcess(android.os.Process.myPid());
    // Reached only if killProcess returned. The exit status is 10.
    System.exit(10);
  }

  /**
   * Returns {@link #crashLogFile} if set, otherwise an SD card FileHandle named
   * "LAS_CrashLog_" + package name.
   *
   * @return SD Card crash log file.
   */
  private static FileHandles.FileHandle getCrashLogFile() {
    if (crashLogFile == null) {
      // Needs LASConfig to hold a context; otherwise getPackageName is called on null.
      return FileHandles.sdcard("LAS_CrashLog_"
              + LASConfig.getApplicationContext().getPackageName());
    } else {
      return crashLogFile;
    }
  }

}
