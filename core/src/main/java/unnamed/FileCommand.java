/*
 * Describes one public-file transfer and runs it: for an upload, getMethodName builds the URL from
 * the cloud url and the file name, and UploadTask posts the bytes off the main thread; for a
 * download, FileDownloadTask gets the file, its url and the progress callback. UploadTask shares
 * the command's file and progress fields, registers itself with LASFileManager for the length of
 * the transfer, and feeds the server reply through parseResponse before merging it into the file.
 */
package unnamed;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.teltavo.LASConfig;
import com.teltavo.LASFile;
import com.teltavo.LASFileManager;
import com.teltavo.callback.LASCallback;
import com.teltavo.callback.ProgressCallback;
import com.teltavo.exception.LASException;
import com.teltavo.exception.LASExceptionHandler;
import com.teltavo.utils.FileUtils;
import com.teltavo.utils.Validator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Command for a public file. UPLOAD posts the file's bytes as they are to the file server and
 * merges the returned name and url into the file; DOWNLOAD hands over to FileDownloadTask.
 */
public class FileCommand<T extends LASFile> extends AbstractCommand {

    private T file;
    /**
     * May be null; nothing is then told about progress.
     */
    private ProgressCallback progress;

    /**
     * The index is not sent: nothing tells what the server would do with it.
     */
    public FileCommand(CommandType type, T file, int index, ProgressCallback progress) {
        super(type);
        this.file = file;
        this.progress = progress;
    }

    public FileCommand(CommandType type, T file, ProgressCallback progress) {
        this(type, file, 0, progress);
    }

    @Override
    String getApiKey() {
        // Overrides the inherited prefix so that file URLs start at the cloud url.
        return LASConfig.getCloudUrl();
    }

    /**
     * Upload goes to "files/" plus the encoded name ("file" when the file has none); a download
     * uses the url the server gave.
     */
    @Override
    String getMethodName() {
        if (isUpload()) {
            String name = TextUtils.isEmpty(file.getName()) ? "file" : file.getName();
            // E.g. a name "my pic.png" gives "files/my%20pic.png" after the cloud url.
            return getApiKey() + "files/" + Uri.encode(name);
        }
        return file.getUrl();
    }

    /**
     * The upload body is the raw data, written by the upload task, not a JSON text.
     */
    @Override
    String getEndpoint() {
        return null;
    }

    @Override
    int getTimeoutDefault() {
        return isUpload() ? 1 : 0;
    }

    @Override
    public void parseResponse(JSONObject response) throws LASException {
        error = Validator.validate(response);
        if (error == null) {
            this.result = response;
        }
        logResponse(result, error);
    }

    @Override
    public void execute2(LASCallback callback) {
        if (isUpload()) {
            // A file that is not dirty is already on the server (or came from it).
            if (!file.isDirty()) {
                if (callback != null) {
                    // Called at once on the caller's thread with no result and no error, and no
                    // request is made.
                    callback.internalDone(null, null);
                }
                return;
            }
            new UploadTask(callback).execute();
        } else if (isDownload()) {
            new FileDownloadTask(file, callback, progress).execute();
        }
    }

    /**
     * Sends the data on an AsyncTask, reporting the percent written, and delivers on the main
     * thread. A cancelled upload never reaches the callback.
     */
    private class UploadTask extends BaseTask {
        private LASCallback callback;
        private boolean cancelled;
        private String taskId;

        UploadTask(LASCallback callback) {
            this.callback = callback;
            // The id goes on the file as well, and the finally block in upload removes it again
            // however the upload ends.
            taskId = LASFileManager.registerTask(this);
            file.setTaskId(taskId);
        }

        @Override
        public void execute() {
            new AsyncTask<Void, Void, LASException>() {
                @Override
                protected LASException doInBackground(Void... params) {
                    return upload();
                }

                @Override
                protected void onPostExecute(LASException e) {
                    // A cancelled upload ends without calling the callback, even if the transfer
                    // had already finished.
                    if (cancelled) {
                        return;
                    }
                    deliver(callback, null, e, FileCommand.this);
                }
            }.execute();
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        private LASException upload() {
            HttpURLConnection connection = null;
            try {
                byte[] data = file.getData();
                connection = (HttpURLConnection) new URL(getMethodName()).openConnection();
                connection.setConnectTimeout(getConnectTimeout());
                connection.setReadTimeout(getConnectTimeout());
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                // Content-Type is set after the common headers, so the file's type replaces any
                // value addHeaders gave.
                for (Map.Entry<String, String> entry : addHeaders(null).entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
                connection.setRequestProperty("Content-Type", file.getContentType());
                // A fixed length sends Content-Length and streams the body without the connection
                // buffering it all.
                connection.setFixedLengthStreamingMode(data.length);

                OutputStream out = connection.getOutputStream();
                for (int offset = 0; offset < data.length; offset += 4096) {
                    // Cancellation is checked before each 4096-byte chunk; returning null here
                    // reaches onPostExecute, which drops it.
                    if (cancelled) {
                        return null;
                    }
                    int length = Math.min(4096, data.length - offset);
                    out.write(data, offset, length);
                    if (progress != null) {
                        // For 10000 bytes the reports are 40, 81 and 100, and an empty file sends
                        // none; the long 100L keeps the product from overflowing int on files over
                        // about 21 million bytes, and the calls come from the background thread.
                        progress.internalDone((int) ((offset + length) * 100L / data.length), null);
                    }
                }
                out.close();

                int status = connection.getResponseCode();
                // At status 400 or above the body comes from the error stream, which may be null
                // and then gives an empty body.
                InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                String body = in == null ? "" : FileUtils.readString(in);
                if (status >= 400) {
                    LASException e = LASExceptionHandler.apiError(body);
                    e.setHttpStatusCode(status);
                    return e;
                }
                parseResponse(new JSONObject(body));
                file.mergeFromJson(getResult());
                return null;
            } catch (JSONException e) {
                return new LASException(e);
            } catch (SocketTimeoutException e) {
                return LASExceptionHandler.timeoutError();
            } catch (IOException e) {
                return new LASException(e);
            } catch (LASException e) {
                return e;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                LASFileManager.removeTask(taskId);
            }
        }
    }
}
