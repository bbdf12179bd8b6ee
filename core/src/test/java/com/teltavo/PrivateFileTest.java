/*
 * Exercises LASPrivateFileManager for a signed-up user against the test server: upload,
 * directories, listing, download with decryption, copy, move, share, usage, delete and cancel.
 * Helpers wrap each callback into a Result, write local files into the app's cache directory, and
 * list a directory's children as paths, with a trailing slash for directories. serverCopy reads a
 * file's stored bytes straight from the server over HTTP, signed with the app id, the client key
 * and the current user's session token. Tests compare those bytes with what the SDK uploaded and
 * downloaded. The cancel test records the worker thread from inside the progress callback and then
 * checks that thread's state.
 */
package com.teltavo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Pair;

import com.sun.net.httpserver.HttpServer;
import com.teltavo.callback.DeleteCallback;
import com.teltavo.callback.DownloadCallback;
import com.teltavo.callback.GetMetaDataCallback;
import com.teltavo.callback.GetUsageCallback;
import com.teltavo.callback.ProgressCallback;
import com.teltavo.callback.SaveCallback;
import com.teltavo.callback.ShareCallback;
import com.teltavo.exception.LASException;
import com.teltavo.utils.FileUtils;
import com.teltavo.utils.Md5;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** J12: private files through LASPrivateFileManager, for a signed-up user. */
public class PrivateFileTest extends SdkTestBase {

    private static SaveCallback saveCb(final Result<Void> r) {
        return new SaveCallback() {
            @Override
            public void done(LASException e) {
                r.set(null, e);
            }
        };
    }

    private static DeleteCallback deleteCb(final Result<Void> r) {
        return new DeleteCallback() {
            @Override
            public void done(LASException e) {
                r.set(null, e);
            }
        };
    }

    private static DownloadCallback downloadCb(final Result<String> r) {
        return new DownloadCallback() {
            @Override
            public void done(String localPath, LASException e) {
                r.set(localPath, e);
            }
        };
    }

    /**
     * Each call with the same name overwrites the same cache file, so every upload reuses up.bin.
     */
    private File local(String name, byte[] data) throws IOException {
        File f = new File(app.getCacheDir(), name);
        FileUtils.writeBytes(new FileOutputStream(f), data);
        return f;
    }

    private static byte[] read(String path) throws IOException {
        return FileUtils.readBytes(new FileInputStream(path));
    }

    /**
     * Returns the unread Result so a test can expect either success or an error code; no progress
     * callback is passed.
     */
    private Result<Void> upload(String remotePath, byte[] data, boolean overwrite) throws IOException {
        Result<Void> r = new Result<>();
        LASPrivateFile file = LASPrivateFile.createFile(local("up.bin", data).getPath(), remotePath);
        LASPrivateFileManager.saveInBackground(file, overwrite, saveCb(r), null);
        return r;
    }

    /**
     * Requests a directory's metadata with true as the flag and reads r.get() at once, so the
     * listing is ready for childPaths.
     */
    private static LASPrivateFile list(String dir) {
        final Result<LASPrivateFile> r = new Result<>();
        LASPrivateFileManager.getMetaDataInBackground(LASPrivateFile.createDirectory(dir), true,
                new GetMetaDataCallback() {
                    @Override
                    public void done(LASPrivateFile file, LASException e) {
                        r.set(file, e);
                    }
                });
        return r.get();
    }

    /**
     * A directory without children yields an empty list; directories get a trailing slash, e.g.
     * /docs/sub/, so tests can tell them from files.
     */
    private static List<String> childPaths(LASPrivateFile dir) {
        List<String> paths = new ArrayList<>();
        if (dir.hasChildren()) {
            for (LASPrivateFile child : dir.getChildren()) {
                paths.add(child.getRemotePath() + (child.isDirectory() ? "/" : ""));
            }
        }
        return paths;
    }

    /**
     * Packs the file count and byte total into one Pair, so a single Result can carry both.
     */
    private static Pair<Integer, Long> usage() {
        final Result<Pair<Integer, Long>> r = new Result<>();
        LASPrivateFileManager.getUsageInBackground(new GetUsageCallback() {
            @Override
            public void done(int count, long bytes, LASException e) {
                r.set(new Pair<>(count, bytes), e);
            }
        });
        return r.get();
    }

    /** The bytes the server keeps for a path of the signed-in user, read over its file API. */
    private byte[] serverCopy(String absPath) throws IOException {
        // The signature header is the MD5 of the timestamp followed by the client key, sent as
        // hash,timestamp.
        String ts = String.valueOf(System.currentTimeMillis());
        HttpURLConnection c = (HttpURLConnection) new URL(baseUrl + "/privateFiles/fileop/"
                + android.net.Uri.encode(absPath)).openConnection();
        c.setRequestProperty("X-LAS-AppId", APP_ID);
        c.setRequestProperty("X-LAS-Request-Sign", Md5.encode(ts + CLIENT_KEY) + "," + ts);
        c.setRequestProperty("X-LAS-Session-Token", LASUser.getCurrentUser().getSessionToken());
        // Any status other than 200 fails the test before the body is read.
        assertEquals(200, c.getResponseCode());
        return FileUtils.readBytes(c.getInputStream());
    }

    @Test
    public void privateFilesJob() throws Exception {
        UserTest.signUp("pf", "secret");
        // Sign-up must leave a master key in place before any private file is saved.
        assertTrue(LASPrivateFileManager.hasMasterKey());
        byte[] text = "hello private".getBytes("UTF-8");

        LASPrivateFile file = LASPrivateFile.createFile(local("a.txt", text).getPath(), "/docs/a.txt");
        Result<Void> saved = new Result<>();
        LASPrivateFileManager.saveInBackground(file, saveCb(saved), null);
        saved.get();
        assertFalse(file.isDirty());

        Result<Void> made = new Result<>();
        // The directory path is given without a leading slash, yet the listing shows it as
        // /docs/sub/.
        LASPrivateFileManager.createDirectoryInBackground(LASPrivateFile.createDirectory("docs/sub"), saveCb(made));
        made.get();
        assertEquals(Arrays.asList("/docs/a.txt", "/docs/sub/"), childPaths(list("/docs")));

        // Downloaded and decrypted into the default folder.
        Result<String> got = new Result<>();
        LASPrivateFileManager.getDataInBackground(file, downloadCb(got));
        assertArrayEquals(text, read(got.get()));

        Result<Void> copied = new Result<>();
        LASPrivateFile copy = LASPrivateFile.createFile("/docs/b.txt");
        LASPrivateFileManager.copyInBackground(file, copy, false, saveCb(copied));
        copied.get();
        Result<Void> moved = new Result<>();
        LASPrivateFile target = LASPrivateFile.createFile("/c.txt");
        LASPrivateFileManager.moveInBackground(copy, target, false, saveCb(moved));
        moved.get();
        assertEquals(Arrays.asList("/c.txt", "/docs/"), childPaths(list("/")));

        final Result<String> shared = new Result<>();
        LASPrivateFileManager.shareInBackground(target, new ShareCallback() {
            @Override
            public void done(String url, LASException e) {
                shared.set(url, e);
            }
        });
        assertTrue(shared.get().endsWith("c.txt"));
        assertEquals(target.getSharedUrl(), shared.get());

        Pair<Integer, Long> use = usage();
        // Two files are stored here, a.txt and c.txt, and their byte total must exceed twice the
        // 13 plain bytes.
        assertEquals(2, (int) use.first);
        assertTrue(use.second > 2 * text.length);

        Result<Void> deleted = new Result<>();
        LASPrivateFileManager.deleteInBackground(target, deleteCb(deleted));
        deleted.get();
        assertTrue(target.isDeleted());
        Result<Void> deletedAll = new Result<>();
        LASPrivateFileManager.deleteAllInBackground(Arrays.asList(file,
                LASPrivateFile.createDirectory("/docs/sub")), deleteCb(deletedAll));
        deletedAll.get();
        assertTrue(file.isDeleted());
        // Deleting a.txt and the sub directory, after c.txt was already deleted, leaves no files,
        // so the count drops to 0.
        assertEquals(0, (int) usage().first);

        // Encrypting and then decrypting must give back the same bytes.
        assertArrayEquals(text, LASPrivateFileManager.decryptData(LASPrivateFileManager.encryptData(text)));
    }

    @Test
    public void downloadedFileIsPlaintextWhileServerKeepsCiphertext() throws Exception {
        UserTest.signUp("pf2", "secret");
        // 20000 bytes, downloaded with a progress recorder, so progress reports arrive during the
        // download.
        byte[] data = PublicFileTest.bytes(20000);
        upload("/x/data.bin", data, false).get();

        File dir = new File(app.getCacheDir(), "target");
        List<Integer> progress = new CopyOnWriteArrayList<>();
        Result<String> got = new Result<>();
        // Given a folder, the download keeps the remote path under it: /x/data.bin lands at
        // target/x/data.bin.
        LASPrivateFileManager.getDataInBackground(LASPrivateFile.createFile("/x/data.bin"), dir.getPath(),
                downloadCb(got), PublicFileTest.recorder(progress));
        assertEquals(new File(dir, "x/data.bin").getPath(), got.get());
        assertArrayEquals(data, read(got.get()));
        // Only the final progress report is checked.
        assertEquals(100, (int) progress.get(progress.size() - 1));

        byte[] stored = serverCopy("/x/data.bin");
        // The stored bytes differ from the upload but decrypt back to it, so the content is
        // encrypted on the device before it is sent.
        assertFalse(Arrays.equals(data, stored));
        assertArrayEquals(data, LASPrivateFileManager.decryptData(stored));
    }

    @Test
    public void fileKeyComesBackWithLogIn() throws Exception {
        UserTest.signUp("pf5", "secret");
        byte[] data = {4, 5, 6};
        upload("/keep.bin", data, false).get();
        // After logging out and in again the download must still decrypt, so the key has to come
        // back with log-in rather than only from sign-up.
        LASUser.logOut();
        UserTest.logIn("pf5", "secret").get();
        Result<String> got = new Result<>();
        LASPrivateFileManager.getDataInBackground(LASPrivateFile.createFile("/keep.bin"), downloadCb(got));
        assertArrayEquals(data, read(got.get()));
    }

    @Test
    public void existingPathIsRefusedWithoutOverwrite() throws Exception {
        UserTest.signUp("pf3", "secret");
        upload("/a.bin", new byte[] {1}, false).get();
        upload("/b.bin", new byte[] {2}, false).get();

        // Uploading to a taken path without overwrite fails with code 137, and so does copying
        // onto it.
        assertEquals(137, upload("/a.bin", new byte[] {3}, false).error().getCode());
        Result<Void> copied = new Result<>();
        LASPrivateFileManager.copyInBackground(LASPrivateFile.createFile("/b.bin"),
                LASPrivateFile.createFile("/a.bin"), false, saveCb(copied));
        assertEquals(137, copied.error().getCode());
        // The refused upload and copy left /a.bin holding its first content, the single byte 1.
        assertArrayEquals(new byte[] {1}, LASPrivateFileManager.decryptData(serverCopy("/a.bin")));

        // With overwrite set to true, the same path accepts the new content.
        upload("/a.bin", new byte[] {3}, true).get();
        assertArrayEquals(new byte[] {3}, LASPrivateFileManager.decryptData(serverCopy("/a.bin")));
    }

    /** The server's error for a download, and an upload reply that is not JSON, reach the callback. */
    @Test
    public void serverErrorsReachTheCallback() throws Exception {
        UserTest.signUp("pf6", "secret");
        Result<String> got = new Result<>();
        LASPrivateFileManager.getDataInBackground(LASPrivateFile.createFile("/none.bin"), downloadCb(got));
        // A missing remote file reaches the download callback as code 101.
        assertEquals(101, got.error().getCode());

        // A local server answering 200 with a non-JSON body takes the upload; the test only needs
        // error() to return, and the finally block points files back at baseUrl and stops that
        // server, so later tests use the real one.
        HttpServer notJson = answering(200, "stored");
        TestUtils.useFileServer("http://127.0.0.1:" + notJson.getAddress().getPort() + "/2.0");
        try {
            upload("/a.bin", new byte[] {1}, false).error();
        } finally {
            TestUtils.useFileServer(baseUrl);
            notJson.stop(0);
        }
    }

    @Test
    public void cancelStopsTransfersAndTheirCallbacks() throws Exception {
        UserTest.signUp("pf4", "secret");
        // 400000 bytes, so each transfer is still running when its first progress report arrives
        // and cancels it.
        byte[] data = PublicFileTest.bytes(400000);
        upload("/big.bin", data, false).get();

        // Each transfer is cancelled from its first progress report, on its worker thread.
        final LASPrivateFile down = LASPrivateFile.createFile("/big.bin");
        Result<String> got = new Result<>();
        LASPrivateFileManager.getDataInBackground(down, downloadCb(got), canceller(down));
        // Waits for the download's worker before starting the upload, because canceller resets the
        // shared worker field.
        awaitWorkerEnd();
        final LASPrivateFile up = LASPrivateFile.createFile(local("big.bin", data).getPath(), "/up.bin");
        Result<Void> saved = new Result<>();
        LASPrivateFileManager.saveInBackground(up, saveCb(saved), canceller(up));
        awaitWorkerEnd();

        // Idling the main looper runs anything posted there, so the assertions below see any
        // callback that cancel failed to stop.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(got.done);
        assertFalse(saved.done);
        // Only the first upload remains in the root; the cancelled upload left no /up.bin.
        assertEquals(Arrays.asList("/big.bin"), childPaths(list("/")));
    }

    /**
     * Set from the progress callback on the transfer's thread and read from the test thread, hence
     * volatile.
     */
    private volatile Thread worker;

    private ProgressCallback canceller(final LASPrivateFile file) {
        // Reset for each transfer, so awaitWorkerEnd waits for this transfer's thread, not the
        // previous one.
        worker = null;
        return new ProgressCallback() {
            @Override
            public void done(Integer percentDone) {
                // Cancel is requested before the thread is recorded, so once worker is set the
                // cancel has already been called.
                LASPrivateFileManager.cancel(file);
                worker = Thread.currentThread();
            }
        };
    }

    /** Waits until the worker is back in its pool, and fails if it died of an exception instead. */
    private void awaitWorkerEnd() {
        // Waits until a worker is recorded and has either ended or gone idle; the assertion then
        // rejects the TERMINATED case.
        waitFor(() -> worker != null && (worker.getState() == Thread.State.TERMINATED || idle(worker)));
        assertEquals(Thread.State.WAITING, worker.getState());
    }

    /**
     * A thread counts as idle only when it is WAITING and no frame on its stack has a class name
     * starting with unnamed.; any such frame means it is still inside that code.
     */
    private static boolean idle(Thread t) {
        for (StackTraceElement e : t.getStackTrace()) {
            if (e.getClassName().startsWith("unnamed.")) {
                return false;
            }
        }
        return t.getState() == Thread.State.WAITING;
    }
}
