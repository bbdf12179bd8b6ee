/*
 * Delivers a file's bytes from the cache file or local copy when either holds data, or else
 * fetches its URL on an AsyncTask. The constructor registers the task with LASFileManager and
 * stamps the returned id on the file; the id is removed on the cached path, on a cancel before
 * download, and in download's finally block. The worker hands back a Pair tagged "e" with an
 * LASException or "result" with the bytes, and handleResult turns it into a callback delivery.
 * cancel only sets a flag that the download loop and handleResult check.
 */
package unnamed;

import android.os.AsyncTask;
import android.util.Pair;

import com.teltavo.LASFile;
import com.teltavo.LASFileManager;
import com.teltavo.callback.LASCallback;
import com.teltavo.callback.ProgressCallback;
import com.teltavo.exception.LASException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Returns a file's bytes from the cache or local copy when present; otherwise downloads them on an
 * AsyncTask, and writes the cache file once the download is complete.
 */
class FileDownloadTask extends BaseTask {
    private LASFile file;
    private LASCallback<byte[]> callback;
    private ProgressCallback progressCallback;

    /**
     * Set by cancel and never cleared, so once set no later callback delivery happens for this
     * task.
     */
    private boolean cancelled;
    private String taskId;

    FileDownloadTask(LASFile file, LASCallback<byte[]> callback, ProgressCallback progressCallback) {
        this.file = file;
        this.callback = callback;
        this.progressCallback = progressCallback;
        taskId = LASFileManager.registerTask(this);
        this.file.setTaskId(taskId);
    }

    @Override
    public void execute() {
        // Checked before any connection is made; a hit removes the task registration at once
        // because no download will follow.
        byte[] cachedBytes = readCachedBytes();
        if (cachedBytes != null) {
            LASFileManager.removeTask(taskId);
            deliver(callback, cachedBytes, null, null);
            return;
        }
        new DownloadTask(file.getUrl()).execute();
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    private boolean isCancelled() {
        return cancelled;
    }

    /**
     * The cache file is tried first, then the local file; an empty array counts as missing, so a
     * zero-length file always triggers a download.
     */
    private byte[] readCachedBytes() {
        byte[] bytes = file.getCacheFile().readBytes();
        if (bytes != null && bytes.length > 0) {
            return bytes;
        }
        bytes = file.getLocalFile().readBytes();
        if (bytes != null && bytes.length > 0) {
            return bytes;
        }
        return null;
    }

    private Pair<String, Object> download(String fileUrl) {
        // A task cancelled before the worker starts returns null; handleResult sees the same flag
        // and returns before reading the result.
        if (isCancelled()) {
            LASFileManager.removeTask(taskId);
            return null;
        }

        HttpURLConnection urlConnection = null;
        InputStream in = null;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            if (!fileUrl.startsWith("http:") && !fileUrl.startsWith("https:")) {
                fileUrl = "http://" + fileUrl;
            }
            urlConnection = (HttpURLConnection) new URL(fileUrl).openConnection();
            // Only the connect phase is limited, to 15 seconds; reading the body has no timeout
            // here.
            urlConnection.setConnectTimeout(15000);
            urlConnection.connect();

            // Any status other than 200, redirects included, becomes an error carrying the status
            // code and message, with no body read.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return new Pair<String, Object>("e", new LASException(urlConnection.getResponseCode(), urlConnection.getResponseMessage()));
            }
            // A server that sends no length gives -1, which turns off progress reports but not the
            // download.
            int contentLength = urlConnection.getContentLength();
            in = urlConnection.getInputStream();
            byte[] bytes = new byte[4096];
            int len;
            long progress = 0L;
            while ((len = in.read(bytes)) > 0) {
                if (isCancelled()) {
                    in.close();
                    return null;
                }
                progress += len;
                if (contentLength > 0 && progressCallback != null) {
                    // A percentage of the expected length, e.g. 2048 of 8192 bytes read gives 25.
                    progressCallback.internalDone((int) (progress * 100f / contentLength), null);
                }
                // Only a complete download reaches the cache file (through setData), so a cancelled
                // or failed one leaves no partial copy to be served later.
                buffer.write(bytes, 0, len);
            }
        } catch (IOException e) {
            // A connection or read failure becomes an error pair; the finally block still closes
            // the stream and removes the task.
            return new Pair<String, Object>("e", new LASException(e));
        } finally {
            try {
                if (in != null) {
                    in.close();
                    in = null;
                }
            } catch (IOException e) {
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
                urlConnection = null;
            }
            // Runs on every exit from the try, including the cancelled return inside the loop.
            LASFileManager.removeTask(taskId);
        }
        // Reached only after the loop ends, so the buffer holds the whole body.
        return new Pair<String, Object>("result", buffer.toByteArray());
    }

    /**
     * doInBackground runs download off the main thread and onPostExecute passes the pair to
     * handleResult, which both delegate to.
     */
    class DownloadTask extends AsyncTask<Void, Void, Pair<String, Object>> {

        private String url;

        public DownloadTask(String url) {
            this.url = url;
        }

        protected Pair<String, Object> downloadInBackground(Void... params) {
            return download(url);
        }


        protected void handleResult(Pair<String, Object> result) {
            // the outer task's flag, not AsyncTask's own cancellation state
            if (FileDownloadTask.this.isCancelled()) {
                return;
            }
            // Only "e" marks a failure; any other tag is read as bytes and also written to the
            // file through setData before delivery.
            if ("e".equals(result.first)) {
                deliver(callback, null, (LASException) result.second, null);
            } else {
                file.setData((byte[]) result.second);
                deliver(callback, (byte[]) result.second, null, null);
            }
        }

        @Override
        protected void onPostExecute(Pair<String, Object> result) {
            handleResult(result);
        }

        @Override
        protected Pair<String, Object> doInBackground(Void... params) {
            return downloadInBackground(params);
        }
    }
}
