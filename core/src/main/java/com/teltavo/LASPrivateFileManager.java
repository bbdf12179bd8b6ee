package com.teltavo;

import com.teltavo.callback.DeleteCallback;
import com.teltavo.callback.DownloadCallback;
import com.teltavo.callback.GetMetaDataCallback;
import com.teltavo.callback.GetUsageCallback;
import com.teltavo.callback.ProgressCallback;
import com.teltavo.callback.SaveCallback;
import com.teltavo.callback.ShareCallback;
import org.cryptonode.jncryptor.CryptorException;
import com.teltavo.utils.LASUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.AbstractCommand;
import unnamed.BaseTask;
import unnamed.FileRequest;

/**
 * The LASPrivateFileManager can be used to asynchronously save and get any files.
 * A File is retrieved by the {@link LASPrivateFile#getRemotePath()} that is returned by the server.
 */
public final class LASPrivateFileManager {

    /**
     * Static-only entry point for file operations; it is never instantiated.
     */
    private LASPrivateFileManager(){}

    /**
     * Pending tasks keyed by a generated UUID. Compound operations also take the lock, so
     * cancel-all cannot miss a task added during iteration.
     */
    private static final Map<String, BaseTask>    tasks      = new ConcurrentHashMap<>();
    private static final Object lock = new Object();

    /**
     * The returned id is what a file stores as its taskId, so the task can be cancelled through
     * cancel(LASPrivateFile).
     */
    public static String addTask(BaseTask task) {
        synchronized (lock) {
            String id = LASUtils.getUUID();
            tasks.put(id, task);
            return id;
        }
    }

    public static void removeTask(String id) {
        synchronized (lock) {
            // A null id is ignored, and an unknown id is a no-op.
            if (id == null) {
                return;
            }
            tasks.remove(id);
        }
    }

    /**
     * Saves the LASFile to the server, implicitly creating the remote file if it
     * doesn't exist yet.
     *
     * @param privateFile       The LASFile to save.
     * @param saveCallback      The SaveCallback to call when the save is completed.
     * @param progressCallback The ProgressCallback for measuring progress of the save.
     */
    public static void saveInBackground(final LASPrivateFile privateFile, final
                                        int parentId, boolean overwrite,
                                        final SaveCallback saveCallback, final ProgressCallback progressCallback) {
        // The other upload overloads pass parentId 0, and the three-argument one also passes
        // overwrite false.
        FileRequest request = new FileRequest(AbstractCommand.CommandType.UPLOAD, privateFile, parentId, overwrite,
                progressCallback);
        request.execute2(saveCallback);
    }

    /**
     * Saves the LASFile to the server, implicitly creating the remote file if it
     * doesn't exist yet.
     *
     * @param privateFile      The LASFile to save.
     * @param saveCallback     The SaveCallback to call when the save is completed.
     * @param progressCallback The ProgressCallback for measuring progress of the save.
     */
    public static void saveInBackground(final LASPrivateFile privateFile, final boolean overwrite,
                                        final SaveCallback saveCallback, final ProgressCallback progressCallback) {
        FileRequest request = new FileRequest(AbstractCommand.CommandType.UPLOAD, privateFile, 0, overwrite,
                progressCallback);
        request.execute2(saveCallback);
    }

    /**
     * Saves the LASFile to the server, implicitly creating the remote file if it
     * doesn't exist yet.
     *
     * @param privateFile      The LASFile to save.
     * @param saveCallback     The SaveCallback to call when the save is completed.
     * @param progressCallback The ProgressCallback for measuring progress of the save.
     */
    public static void saveInBackground(final LASPrivateFile privateFile, final
                                        SaveCallback saveCallback, final ProgressCallback progressCallback) {
        FileRequest request = new FileRequest(AbstractCommand.CommandType.UPLOAD, privateFile, 0, false,
                progressCallback);
        request.execute2(saveCallback);
    }

    /**
     * Creates a directory on the server. The directory will have the remote path of
     * LASPrivateFile and the name of directory is remotePath.
     *
     * @param privateFile   The LASPrivateFile to create directory.
     * @param saveCallback  The SaveCallback to call when the save is completed.
     */
    public static void createDirectoryInBackground(final LASPrivateFile privateFile, final SaveCallback saveCallback) {
        new FileRequest(AbstractCommand.CommandType.CREATE_FOLDER, privateFile).execute2(saveCallback);
    }

    /**
     * Gets the metadata of any files that are children of the LASPrivateFile (a directory)
     *
     * @param privateFile   The LASPrivateFile to get children files.
     * @param getMetaDataCallback The GetMetaDataCallback to call when the find is completed.
     */
    public static void getMetaDataInBackground(final LASPrivateFile privateFile,
                                               final boolean list,
                                               final GetMetaDataCallback getMetaDataCallback) {
        // Results arrive through the callback; this call returns before the request finishes.
        new FileRequest(AbstractCommand.CommandType.FIND_FILES, privateFile, list).execute2(getMetaDataCallback);
    }

    /**
     * Get the local LASPrivateFile file using the remote path of LASPrivateFile and save to local path is localPath.
     *
     * @param privateFile   The LASPrivateFile to download.
     * @param localPath     The saved local path.
     * @param downloadCallback The DownloadCallback to call on completion.
     * @param progressCallback The ProgressCallback for measuring the progress of the fetch.
     */
    public static void getDataInBackground(final LASPrivateFile privateFile,
                                           final String localPath, final DownloadCallback downloadCallback,
                                           final ProgressCallback progressCallback) {
        new FileRequest(AbstractCommand.CommandType.DOWNLOAD, privateFile, localPath, progressCallback)
                .execute2(downloadCallback);
    }

    /**
     * Get the local LASPrivateFile file using the remote path of LASPrivateFile
     *
     * @param privateFile The LASPrivateFile to download.
     * @param downloadCallback   The DownloadCallback to call on completion.
     * @param progressCallback The ProgressCallback for measuring progress of the fetch.
     */
    public static void getDataInBackground(final LASPrivateFile privateFile, final DownloadCallback downloadCallback,
                                           final ProgressCallback progressCallback) {
        // Passes a null local path, leaving its handling to FileRequest.
        new FileRequest(AbstractCommand.CommandType.DOWNLOAD, privateFile, null, progressCallback).execute2(downloadCallback);
    }

    /**
     * Gets the data for this file asynchronously.
     *
     * @param privateFile The LASPrivateFile to download.
     * @param downloadCallback   The DownloadCallback to call on completion.
     */
    public static void getDataInBackground(LASPrivateFile privateFile, DownloadCallback
            downloadCallback) {
        // Neither a local path nor a progress callback is supplied.
        new FileRequest(AbstractCommand.CommandType.DOWNLOAD, privateFile, null, null).execute2(downloadCallback);
    }

    /**
     * Deletes the data for this file asynchronously. The remote path of LASPrivateFile is
     * used by the server to delete this file.
     *
     * @param privateFile The LASPrivateFile to delete.
     * @param deleteCallback   The DeleteCallback to call on completion.
     */
    public static void deleteInBackground(LASPrivateFile privateFile, DeleteCallback
            deleteCallback) {
        new FileRequest(AbstractCommand.CommandType.DELETE, privateFile).execute2(deleteCallback);
    }

    /**
     * Move the data for this file asynchronously. The remote path of LASPrivateFile is
     * used by the server to move this file, the local path of LASPrivateFile isn't affected
     * by this.
     *
     * @param srcPrivateFile The LASPrivateFile to move.
     * @param dstPrivateFile The LASPrivateFile to save the generated file.
     * @param overwrite       If the file is exist, should overwrite it or not.
     * @param moveCallback   The SaveCallback to call on completion.
     */
    public static void moveInBackground(LASPrivateFile srcPrivateFile, LASPrivateFile dstPrivateFile, boolean
            overwrite, SaveCallback moveCallback) {
        new FileRequest(AbstractCommand.CommandType.MOVE, srcPrivateFile, dstPrivateFile, overwrite).execute2
                (moveCallback);
    }

    /**
     * Copy the data for this file asynchronously. The remote path of LASPrivateFile is
     * used by the server to copy this file. The local path of LASPrivateFile isn't affected
     * by this.
     *
     * @param srcPrivateFile The LASPrivateFile to copy.
     * @param dstPrivateFile The LASPrivateFile to hold the generate file.
     * @param overwrite       If the file is exist, should overwrite it or not.
     * @param copyCallback   The SaveCallback to call on completion.
     */
    public static void copyInBackground(LASPrivateFile srcPrivateFile, LASPrivateFile dstPrivateFile, boolean
            overwrite, SaveCallback copyCallback) {
        new FileRequest(AbstractCommand.CommandType.COPY, srcPrivateFile, dstPrivateFile, overwrite).execute2
                (copyCallback);
    }

    /**
     * Create shared url for the data
     *
     * @param privateFile  The LASPrivateFile to share.
     * @param shareCallback   The ShareCallback to call on completion.
     */
    public static void shareInBackground(final LASPrivateFile privateFile, final
                                         ShareCallback shareCallback) {
        new FileRequest(AbstractCommand.CommandType.SHARE, privateFile).execute2(shareCallback);
    }

    /**
     * Deletes all the files for this list asynchronously. Uses the remotePath
     * of all files to delete.
     *
     * @param privateFiles The LASPrivateFile's to delete.
     * @param deleteCallback   The DeleteCallback to call on completion.
     */
    public static void deleteAllInBackground(List<LASPrivateFile> privateFiles, DeleteCallback deleteCallback) {
        new FileRequest(AbstractCommand.CommandType.BATCH_DELETE, privateFiles).execute2(deleteCallback);
    }

    /**
     * Gets total size and usage info of the user.
     *
     * @param usageCallback   The GetUsageCallback to call on completion.
     */
    public static void getUsageInBackground(GetUsageCallback usageCallback) {
        // The no-argument FileRequest is the one used for the usage query.
        new FileRequest().execute2(usageCallback);
    }

    public static byte[] encryptData(byte[] data) throws CryptorException{
        // Both directions use the shared LASCryptor, whose password is set from the user's master
        // key. CryptorException is passed to the caller.
        return LASCryptor.INSTANCE.encrypt(data);
    }

    public static byte[] decryptData(byte[] data) throws CryptorException {
        return LASCryptor.INSTANCE.decrypt(data);
    }

    public static boolean hasMasterKey() {
        // Reports whether the cryptor has a password, not whether a user is signed in.
        return LASCryptor.INSTANCE.isLoggedIn();
    }

    /**
     * Cancel all pending tasks.
     */
    public static void cancel() {
        // Every registered task is cancelled before the map is cleared; all of it happens under
        // the lock.
        synchronized (lock) {
            for (Map.Entry<String, BaseTask> entry : tasks.entrySet()) {
                entry.getValue().cancel();
            }
            tasks.clear();
        }
    }

    /**
     * @param privateFile The LASPrivateFile from which to cancel any pending task.
     */
    public static void cancel(LASPrivateFile privateFile) {
        // A no-op when the file has no taskId or its task is no longer registered. The file's
        // taskId is left unchanged here.
        synchronized (lock) {
            String taskId = privateFile.getTaskId();
            if (taskId == null) {
                return;
            }

            BaseTask task = tasks.get(taskId);
            if (task != null) {
                task.cancel();
                tasks.remove(taskId);
            }
        }
    }
}
