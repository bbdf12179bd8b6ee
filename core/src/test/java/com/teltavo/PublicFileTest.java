package com.teltavo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.teltavo.callback.GetDataCallback;
import com.teltavo.callback.ProgressCallback;
import com.teltavo.callback.SaveCallback;
import com.teltavo.exception.LASException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** J11: public files through LASFileManager. */
public class PublicFileTest extends SdkTestBase {

    /**
     * Fills n bytes with (i*31+7) truncated to a byte. For example, i=8 gives 255, which is stored
     * as -1. Because 31 is odd, every run of 256 consecutive indices holds each byte value exactly
     * once, so a misplaced or dropped block changes the comparison.
     */
    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (i * 31 + 7);
        }
        return b;
    }

    /**
     * Starts the upload and returns at once, and callers wait with get(). A null progress callback
     * is handed to the SDK unchanged.
     */
    static Result<Void> save(LASFile file, ProgressCallback progress) {
        final Result<Void> r = new Result<>();
        LASFileManager.saveInBackground(file, new SaveCallback() {
            @Override
            public void done(LASException e) {
                r.set(null, e);
            }
        }, progress);
        return r;
    }

    static Result<byte[]> getData(LASFile file, ProgressCallback progress) {
        final Result<byte[]> r = new Result<>();
        LASFileManager.getDataInBackground(file, new GetDataCallback() {
            @Override
            public void done(byte[] data, LASException e) {
                r.set(data, e);
            }
        }, progress);
        return r;
    }

    /**
     * Appends each reported percentage in arrival order, so the last element is the final report.
     */
    static ProgressCallback recorder(final List<Integer> into) {
        return new ProgressCallback() {
            @Override
            public void done(Integer percentDone) {
                into.add(percentDone);
            }
        };
    }

    @Test
    public void uploadAndDownload() {
        byte[] data = bytes(10000);
        LASFile file = new LASFile("a b.txt", data, "text/plain");
        List<Integer> up = new CopyOnWriteArrayList<>();
        save(file, recorder(up)).get();
        assertFalse(file.isDirty());
        assertNotNull(file.getUrl());
        assertEquals(100, (int) up.get(up.size() - 1));

        // Another handle on the same url, with no cached copy: the bytes come from the server.
        LASFile remote = new LASFile(file.getName(), file.getUrl());
        remote.getCacheFile().delete();
        List<Integer> down = new CopyOnWriteArrayList<>();
        assertArrayEquals(data, getData(remote, recorder(down)).get());
        assertEquals(100, (int) down.get(down.size() - 1));
    }

    @Test
    public void cachedFileIsReadWithoutRequest() {
        byte[] data = bytes(5000);
        LASFile file = new LASFile("cached.bin", data);
        save(file, null).get();
        // With the server stopped, any request would fail, so the bytes can only come from the
        // copy that save left in the cache.
        server.stop();
        assertArrayEquals(data, getData(new LASFile(file.getName(), file.getUrl()), null).get());
    }

    @Test
    public void cancelStopsCallbackAndLeavesNoPartialData() {
        final byte[] data = bytes(512 * 1024);
        final LASFile file = new LASFile("big.bin", data);
        save(file, null).get();
        // Without the cache copy left by the upload, getData has to download the file and so
        // reports progress.
        file.getCacheFile().delete();

        // Cancelled at its first progress report: the download stops and never calls back.
        Result<byte[]> cancelled = getData(file, new ProgressCallback() {
            @Override
            public void done(Integer percentDone) {
                LASFileManager.cancel(file);
            }
        });
        // File transfers run one after another, so this upload ends after the cancelled download.
        save(new LASFile("other.bin", bytes(10)), null).get();
        // The later upload has finished, so the cancelled download has had its turn; a false flag
        // shows that its callback was dropped rather than merely late.
        assertFalse(cancelled.done);

        // What the cancelled download read is not served as the file's data.
        assertArrayEquals(data, getData(file, null).get());
        // Even after a second full download of the same file, the cancelled request's callback
        // still has not run.
        assertFalse(cancelled.done);
    }
}
