/*
 * Downloads a private file over HttpURLConnection on a shared pool of three threads, decrypts the
 * stream into a local file and reports its absolute path. downloadToFile does the work and returns
 * a Pair of path and error; execute runs it on the pool and posts the outcome through
 * LASConfig.mainHandler, where the file's local path is set before delivery. cancel sets a
 * volatile flag and disconnects the active connection; the flag is checked during error-body
 * reads, inside the decrypt progress callback and before posting. The task is registered with
 * LASPrivateFileManager in the constructor and removed on each exit from downloadToFile.
 */
package unnamed;

import android.util.Pair;
import android.text.TextUtils;

import com.teltavo.LASConfig;
import com.teltavo.LASCryptor;
import com.teltavo.LASPrivateFile;
import com.teltavo.LASPrivateFileManager;
import com.teltavo.callback.LASCallback;
import com.teltavo.callback.ProgressCallback;
import com.teltavo.exception.LASException;
import com.teltavo.exception.LASExceptionHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class PrivateFileDownloadTask extends BaseTask {
    /**
     * Static, so at most three downloads run at once across all instances, and later ones wait in
     * the pool's queue.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);

    private AbstractCommand request;
    LASPrivateFile file;
    private String targetDir;
    LASCallback<String> callback;
    private ProgressCallback progressCallback;

    /**
     * Both fields are volatile because cancel runs on a different thread from the worker reading
     * them.
     */
    private volatile boolean cancelled;
    private String taskId;
    private volatile HttpURLConnection connection;

    PrivateFileDownloadTask(AbstractCommand request, LASPrivateFile file, String targetDir, LASCallback<String> callback, ProgressCallback progressCallback) {
        this.request = request;
        this.file = file;
        this.targetDir = targetDir;
        this.callback = callback;
        this.progressCallback = progressCallback;
        // The id that downloadToFile removes from the manager once the download ends, fails or is
        // cancelled.
        taskId = LASPrivateFileManager.addTask(this);
        this.file.setTaskId(taskId);
    }

    @Override
    public void execute() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Returns null only for a task cancelled before it started, and in that case the
                // cancel check below returns before the pair is used.
                final Pair<String, LASException> pair = PrivateFileDownloadTask.this.downloadToFile();
                // A cancelled task posts nothing, so the callback is not invoked at all.
                if (isCancelled()) {
                    return;
                }
                LASConfig.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (pair.second != null) {
                            deliver(callback, null, pair.second, null);
                        } else {
                            file.setLocalPath(pair.first);
                            deliver(callback, pair.first, null, null);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void cancel() {
        // The flag is set before disconnecting, so a worker that fails on the dropped connection
        // can find it set when it checks.
        cancelled = true;
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    final boolean isCancelled() {
        return cancelled;
    }

    /**
     * Returns a path with a null error on success, a null path with an error on failure, or null
     * when cancelled.
     */
    final Pair<String, LASException> downloadToFile() {
        if (isCancelled()) {
            LASPrivateFileManager.removeTask(taskId);
            return null;
        }
        OutputStream out = null;
        File localFile;
        String contentType;
        // The worker keeps its own reference, as cancel may clear the field from another thread
        HttpURLConnection connection = null;
        try {
            // The request's method name is used directly as the download URL.
            connection = (HttpURLConnection) new URL(request.getMethodName()).openConnection();
            this.connection = connection;
            connection.setConnectTimeout(15000);
            // addHeaders is called with null, and every header it returns is sent with the
            // request.
            for (Map.Entry<String, String> entry : request.addHeaders(null).entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }

            // A non-null error stream means the server answered with an error status; its body is
            // read as text and turned into an API error carrying that HTTP status. The status is
            // read first: there is no error stream until the response is in.
            connection.getResponseCode();
            InputStream errorStream = connection.getErrorStream();
            if (errorStream != null) {
                int len = -1;
                byte[] bytes = new byte[1024];
                StringBuilder resultBuffer = new StringBuilder();
                while ((len = errorStream.read(bytes)) > 0) {
                    if (isCancelled()) {
                        LASPrivateFileManager.removeTask(taskId);
                        return null;
                    }
                    resultBuffer.append(new String(bytes, 0, len));
                }
                if (isCancelled()) {
                    LASPrivateFileManager.removeTask(taskId);
                    return null;
                }
                LASException e = LASExceptionHandler.apiError(resultBuffer.toString());
                // The status is read a second time here only to attach it to the error built from
                // the body.
                e.setHttpStatusCode(connection.getResponseCode());
                return new Pair<String, LASException>(null, e);
            }
            InputStream inputStream = connection.getInputStream();
            // Without a target directory the file goes under the private-file handle's directory;
            // either way, missing parent directories are created.
            if (targetDir == null) {
                // The remote path is resolved below the base, and a path that escapes it throws
                // IOException, which the catch below reports as an error.
                localFile = resolveInside(LASPrivateFile.getFileHandle().getFile(), file.getRemotePath());
                localFile.getParentFile().mkdirs();
            } else {
                localFile = resolveInside(new File(targetDir), file.getRemotePath());
                File parentFile = localFile.getParentFile();
                if (!parentFile.exists()) {
                    parentFile.mkdirs();
                }
            }
            // A missing Content-Length header gives 0 as the length passed to the decryptor.
            int contentLength = connection.getHeaderFieldInt("Content-Length", 0);
            out = new FileOutputStream(localFile);
            // Decrypts straight into the local file as bytes arrive; returning false from
            // onProgress tells decryptStream the task was cancelled.
            LASCryptor.INSTANCE.decryptStream(inputStream, out, contentLength, new LASCryptor.CryptorProgressCallback() {

                @Override
                public boolean onProgress(int progress) {
                    if (isCancelled()) {
                        return false;
                    } else {
                        if (progressCallback != null) {
                            progressCallback.internalDone(progress, null);
                        }
                    }
                    return true;
                }
            });
            // Read only after the body has been decrypted; a failure before this point skips
            // setting the content type.
            contentType = connection.getHeaderField("Content-Type");
        } catch (SocketTimeoutException e) {
            // Must be caught before IOException, its superclass, so a timeout gets the dedicated
            // timeout error.
            return new Pair<String, LASException>(null, LASExceptionHandler.timeoutError());
        } catch (IOException e) {
            return new Pair<String, LASException>(null, new LASException(e));
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {}
            }
            if (connection != null) {
                connection.disconnect();
            }
            // Runs on every exit from the try, so the registration ends whether the download
            // succeeded, failed or was cancelled.
            LASPrivateFileManager.removeTask(taskId);
        }
        // An empty or missing header leaves the file's existing content type in place.
        if (!TextUtils.isEmpty(contentType)) {
            file.setContentType(contentType);
        }
        return new Pair<String, LASException>(localFile.getAbsolutePath(), null);
    }

    /**
     * Compares canonical paths, so ".." parts and symlinks are resolved first; e.g. base "/data/f"
     * with "../x" resolves to "/data/x", which lacks the prefix "/data/f/" and is rejected.
     */
    private static File resolveInside(File base, String remotePath) throws IOException {
        File localFile = new File(base, remotePath);
        // An empty base path is checked against the filesystem root, so only an absolute canonical
        // path is needed.
        File root = base.getPath().isEmpty() ? new File(File.separator) : base;
        String rootPath = root.getCanonicalPath();
        if (!rootPath.endsWith(File.separator)) {
            rootPath += File.separator;
        }
        // The trailing separator keeps a sibling such as "/data/fx" from matching "/data/f", and
        // it also rejects a remote path that resolves to the base itself.
        if (!localFile.getCanonicalPath().startsWith(rootPath)) {
            throw new IOException("Remote path points outside the target directory: " + remotePath);
        }
        return localFile;
    }

}
