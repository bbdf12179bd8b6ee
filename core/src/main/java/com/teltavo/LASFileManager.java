/*
 * Static entry points for file transfers. Saves and downloads each build a FileCommand of type
 * UPLOAD or DOWNLOAD and run it with execute2 and the caller's callback. A shared registry maps
 * generated task ids to running BaseTasks so that they can be cancelled later. Registration,
 * removal and both cancel paths hold the same lock, so a cancel-all cannot interleave with a
 * register or a remove. LASFile.setTaskId calls cancel(file) before it stores a new id, so a
 * file's previous registered task is cancelled first.
 */
package com.teltavo;

import com.teltavo.callback.GetDataCallback;
import com.teltavo.callback.ProgressCallback;
import com.teltavo.callback.SaveCallback;
import com.teltavo.utils.LASUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.AbstractCommand;
import unnamed.BaseTask;
import unnamed.FileCommand;

public final class LASFileManager {

  /**
   * Keyed by the ids returned from registerTask; entries leave only through removeTask or the
   * cancel methods.
   */
  private final static Map<String, BaseTask> tasks = new ConcurrentHashMap<String, BaseTask>();

  private final static Object lock = new Object();

  private LASFileManager() {
  }

  public static String registerTask(BaseTask task) {
    synchronized (lock) {
      // A fresh id from LASUtils.getUUID; the caller keeps it, for example through
      // LASFile.setTaskId, to cancel or remove the task later.
      final String taskId = LASUtils.getUUID();
      tasks.put(taskId, task);
      return taskId;
    }
  }

  public static void removeTask(String taskId) {
    synchronized (lock) {
      // A null id is ignored here because ConcurrentHashMap.remove throws on a null key.
      if (taskId == null) {
        return;
      }
      tasks.remove(taskId);
    }
  }

  public static void saveInBackground(LASFile file, SaveCallback callback,
      ProgressCallback progressCallback) {
    // Without an index, an upload uses index 0.
    saveInBackground(file, 0, callback, progressCallback);
  }

  public static void saveInBackground(LASFile file, int index, SaveCallback callback,
      ProgressCallback progressCallback) {
    FileCommand<LASFile> command = new FileCommand<LASFile>(AbstractCommand.CommandType.UPLOAD,
        file, index, progressCallback);
    command.execute2(callback);
  }

  public static void saveInBackground(LASFile file, SaveCallback callback) {
    saveInBackground(file, callback, null);
  }

  public static void getDataInBackground(LASFile file, GetDataCallback callback,
      ProgressCallback progressCallback) {
    FileCommand<LASFile> command = new FileCommand<LASFile>(AbstractCommand.CommandType.DOWNLOAD,
        file, progressCallback);
    command.execute2(callback);
  }

  public static void getDataInBackground(LASFile file, GetDataCallback callback) {
    getDataInBackground(file, callback, null);
  }

  public static void cancel() {
    synchronized (lock) {
      Iterator<Map.Entry<String, BaseTask>> iterator = tasks.entrySet().iterator();
      while (iterator.hasNext()) {
        iterator.next().getValue().cancel();
      }
      // The tasks are cancelled first and the map is emptied afterwards; both steps happen under
      // the lock, so no task can be registered between them.
      tasks.clear();
    }
  }

  public static void cancel(LASFile file) {
    synchronized (lock) {
      final String taskId = file.getTaskId();
      // A file with no task id has nothing registered; the early return also keeps the null out of
      // ConcurrentHashMap.get, which would throw on it.
      if (taskId == null) {
        return;
      }
      final BaseTask task = tasks.get(taskId);
      // If the id was already removed or cleared, nothing happens; the file still keeps its taskId
      // either way.
      if (task != null) {
        task.cancel();
        tasks.remove(taskId);
      }
    }
  }
}
