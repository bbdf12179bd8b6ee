/*
 * Static asynchronous operations on installations. Each method wraps the installation in an
 * InstallationCommand of type SAVE, GET_INSTALL or FETCH and runs it with execute2 and the
 * callback; the save overload without a callback passes null.
 */
package com.teltavo;

import com.teltavo.callback.GetCallback;
import com.teltavo.callback.SaveCallback;

import unnamed.AbstractCommand;
import unnamed.InstallationCommand;

public final class LASInstallationManager {

  private LASInstallationManager() {

  }

  public static <T extends LASInstallation> void saveInBackground(T installation,
      SaveCallback callback) {
    InstallationCommand<T> command = new InstallationCommand<T>(AbstractCommand.CommandType.SAVE,
        installation);
    command.execute2(callback);
  }

  public static <T extends LASInstallation> void saveInBackground(T installation) {
    saveInBackground(installation, null);
  }

  /**
   * Works from a reference installation and hands the callback a plain LASInstallation, whereas
   * fetchInBackground keeps the caller's subclass type.
   */
  public static void getInBackground(LASInstallation reference,
      GetCallback<LASInstallation> callback) {
    InstallationCommand<LASInstallation> command = new InstallationCommand<LASInstallation>(
        AbstractCommand.CommandType.GET_INSTALL, reference);
    command.execute2(callback);
  }

  public static <T extends LASInstallation> void fetchInBackground(T installation,
      GetCallback<T> callback) {
    InstallationCommand<T> command = new InstallationCommand<T>(AbstractCommand.CommandType.FETCH,
        installation);
    command.execute2(callback);
  }
}
