/*
 * Uploads a private file as an encrypted HTTP PUT on a shared pool of worker threads and reports
 * the outcome on the main thread. The constructor registers the task with LASPrivateFileManager
 * and stamps its id on the file. performUpload hashes the file unless a hash is stored, sends the
 * headers, streams the file through LASCryptor into the request body, then parses the reply into
 * the command and the file. cancel can run from any thread: it sets a flag that the worker checks
 * between steps and drops the connection, and a cancelled task delivers nothing.
 */
package unnamed;

import android.text.TextUtils;

import com.teltavo.LASConfig;
import com.teltavo.LASCryptor;
import com.teltavo.LASPrivateFile;
import com.teltavo.LASPrivateFileManager;
import com.teltavo.callback.LASCallback;
import com.teltavo.callback.ProgressCallback;
import com.teltavo.exception.LASException;
import com.teltavo.exception.LASExceptionHandler;
import org.cryptonode.jncryptor.CryptorException;
import com.teltavo.utils.Md5;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

class FileUploadTask
    extends BaseTask
{
    private LASPrivateFile localFile;
    private int timeoutMs;
    /**
     * Both are volatile because cancel writes them from a thread other than the upload worker.
     */
    private volatile HttpURLConnection connection;
    private volatile boolean cancelled;

    AbstractCommand request;
    LASCallback<JSONObject> callback;
    private ProgressCallback progressCallback;
    private String taskId;
    /**
     * Shared by every upload, so at most three run at once and the rest wait in the pool's queue.
     */
    private static final ExecutorService threadPool = Executors.newFixedThreadPool(3);

    FileUploadTask(LASPrivateFile localFile, int timeout, AbstractCommand request, LASCallback<JSONObject> callback, ProgressCallback progressCallback)
    {
        this.localFile = localFile;
        this.timeoutMs = timeout;
        this.request = request;
        this.callback = callback;
        this.progressCallback = progressCallback;

        // The task id is removed again in the finally block of performUpload, whatever the
        // outcome.
        this.taskId = LASPrivateFileManager.addTask(this);
        localFile.setTaskId(taskId);
    }

    @Override
    public void execute()
    {
        threadPool.execute(new Runnable()
        {
            @Override
            public void run()
            {

                final LASException exception = performUpload();

                // A cancelled upload ends here, so its callback is never called, whatever error
                // the dropped connection caused.
                if (isCancelled())
                {
                    return;
                }
                LASConfig.mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // exception is null on success. deliver runs on the main thread through
                        // mainHandler.
                        FileUploadTask.this.deliver(callback, null, exception, request);
                    }
                });
            }
        });
    }

    @Override
    public void cancel()
    {
        cancelled = true;
        // Disconnecting can break a read or write the worker is blocked on. The worker keeps its
        // local copy of the connection, and the flag stops its result from being delivered.
        if (connection != null)
        {
            connection.disconnect();
            connection = null;
        }
    }

    final boolean isCancelled()
    {
        return cancelled;
    }

    final LASException performUpload()
    {

        if (isCancelled())
        {
            LASPrivateFileManager.removeTask(taskId);
            return null;
        }

        LASException exception = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        // The worker keeps its own reference, as cancel may clear the field from another thread
        HttpURLConnection connection = null;
        try
        {
            // A timeout of 0 or less falls back to 15000 ms, which is used for both connect and
            // read.
            int timeOut = this.timeoutMs > 0 ? this.timeoutMs : 15000;
             String method = request.getMethodName();

             // A stored hash saves one pass over the file. Without one, the file is read once for
             // the MD5 and again for the body.
             String hash = null;
             if (!TextUtils.isEmpty(localFile.getHash()))
             {
                 hash = localFile.getHash();
             }
             else
             {
                 inputStream = new FileInputStream(localFile.getLocalPath());
                 hash = Md5.encode(inputStream);
             }

            // The hash travels in the URL, appended to what getMethodName returns.
            method += "&hash=" + hash;
            URL url = new URL(method);
            connection = (HttpURLConnection) url.openConnection();
            this.connection = connection;
            connection.setDoOutput(true);
            connection.setRequestMethod("PUT");

            connection.setReadTimeout(timeOut);
            connection.setConnectTimeout(timeOut);

            for (Map.Entry<String, String> entry : request.addHeaders(null).entrySet())
            {

                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
            // Set after the request headers, so it replaces any Content-Type those headers
            // carried.
            connection.setRequestProperty("Content-Type", localFile.getMimeType());

            inputStream = new FileInputStream(localFile.getLocalPath());
            outputStream = connection.getOutputStream();
            // The progress callback answers false once the task is cancelled and true otherwise.
            // It forwards each value to progressCallback when one was given.
            LASCryptor.INSTANCE.encryptStream(inputStream, outputStream, new LASCryptor.CryptorProgressCallback()
            {
                @Override
                public boolean onProgress(final int value)
                {
                    if (isCancelled())
                    {
                        return false;
                    }
                    if (progressCallback != null)
                    {
                        progressCallback.internalDone(value, null);
                    }
                    return true;
                }
            });

            // Closing ends the request body before the response is read.
            outputStream.flush();
            outputStream.close();

            if (isCancelled())
            {
                LASPrivateFileManager.removeTask(taskId);
                return null;
            }

            boolean isError = false;
            // A non-null error stream means the server answered with an error status. Its body
            // becomes an API error carrying that status code. The status is read first: the JVM's
            // HttpURLConnection has no error stream until the response is in.
            connection.getResponseCode();
            InputStream stream = connection.getErrorStream();
            if (stream == null)
            {
                stream = connection.getInputStream();
            }
            else
            {
                isError = true;
            }
            int read = -1;
            byte[] buffer = new byte[1024];
            StringBuilder builder = new StringBuilder();
            // Reads the reply in 1024-byte chunks until end of stream, decoding each chunk with
            // the platform charset, and stops early without a result when cancelled.
            while ((read = stream.read(buffer)) > 0)
            {
                if (isCancelled())
                {
                    LASPrivateFileManager.removeTask(taskId);
                    return null;
                }
                builder.append(new String(buffer, 0, read));
            }

            if (isCancelled())
            {
                LASPrivateFileManager.removeTask(taskId);
                return null;
            }

            if (isError)
            {
                exception = LASExceptionHandler.apiError(builder.toString());
                exception.setHttpStatusCode(connection.getResponseCode());
                return exception;
            }
            // On success the command parses the reply and the file takes its fields from the
            // command's result. null is then returned, so the callback sees no error.
            request.parseResponse(new JSONObject(builder.toString()));
            localFile.updateFromJson(request.getResult());

        }
        catch (JSONException e)
        {
            // A reply that is not JSON reaches the callback like the other failures
            return new LASException(e);
        }
        catch (SocketTimeoutException e)
        {
            return LASExceptionHandler.timeoutError();
        }
        catch (IOException e)
        {
            // An IOException with a message becomes an error with code -1 and that message. One
            // without a message is wrapped whole.
            if (!TextUtils.isEmpty(e.getMessage()))
            {
                return new LASException(-1, e.getMessage());
            }
            return new LASException(e);
        }
        catch (CryptorException e)
        {
            return new LASException(e);
        }
        catch (LASException e)
        {
            return e;
        }
        finally
        {
            // Runs on every return, including the cancelled ones. The connection may already be
            // disconnected here if cancel ran.
            if (outputStream != null)
            {
                try
                {
                    outputStream.close();
                }
                catch (IOException e)
                {

                }
            }
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (IOException e)
                {

                }
            }
            if (connection != null)
            {
                connection.disconnect();
            }
            LASPrivateFileManager.removeTask(taskId);
        }

        return null;
    }
}
