/*
 * Wraps common java.io work for the SDK: copying streams through an 8 KB buffer, reading them
 * whole as bytes, UTF-8 text or JSON, writing the same back, splitting CSV lines, and deleting
 * file trees. The read helpers build on copyTo and the write helpers on writeBytes, so each of
 * them closes its stream when it ends or fails, and a caller must not reuse a stream it has passed
 * in.
 */
package com.teltavo.utils;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stream and file helpers. The read and write helpers close the streams they are given.
 */
public final class FileUtils {
    private FileUtils() {
    }

    public static boolean isSDCardEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The external storage directory, or null when none is mounted.
     */
    public static File getSDCardDir() {
        return isSDCardEnabled() ? Environment.getExternalStorageDirectory() : null;
    }

    /**
     * Opens the file for writing, creating its parent folders first.
     */
    public static OutputStream getOutputStream(File file, boolean append) throws IOException {
        File parent = file.getParentFile();
        // A file with no parent path, such as a bare name, skips the folder step.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return new FileOutputStream(file, append);
    }

    public static boolean deleteFile(File file) {
        return file.delete();
    }

    public static void deleteFiles(List<File> files) {
        if (files != null) {
            for (File file : files) {
                recursiveDelete(file);
            }
        }
    }

    public static void deleteChildren(File directory) {
        // listFiles returns null when the path is not a directory or cannot be read, so a missing
        // folder is simply skipped.
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                recursiveDelete(child);
            }
        }
    }

    public static void recursiveDelete(File file) {
        // Children go first because File.delete fails on a directory that still has entries.
        if (file.isDirectory()) {
            deleteChildren(file);
        }
        file.delete();
    }

    public static void copyTo(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 only at end of stream, and only the count actually read is written,
            // so a short last chunk adds no stale bytes.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            // Both streams are closed whether or not the copy succeeded.
            in.close();
            out.close();
        }
    }

    public static void copyLargeTo(InputStream in, OutputStream out) throws IOException {
        copyTo(in, out);
    }

    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyTo(in, out);
        // Closing a ByteArrayOutputStream has no effect, so its bytes stay readable after copyTo
        // has closed it.
        return out.toByteArray();
    }

    public static String readString(InputStream in) throws IOException {
        return new String(readBytes(in), "UTF-8");
    }

    public static JSONObject readJSONObject(InputStream in) throws IOException, JSONException {
        return new JSONObject(readString(in));
    }

    public static void writeBytes(OutputStream out, byte[] bytes) throws IOException {
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    public static void writeString(OutputStream out, String text) throws IOException {
        writeBytes(out, text.getBytes("UTF-8"));
    }

    public static void writeJSONObject(OutputStream out, JSONObject object) throws IOException {
        writeString(out, object.toString());
    }

    /**
     * Reads lines split at the separator; empty fields are kept.
     */
    public static List<String[]> readCSV(InputStream in, String separator) throws IOException {
        List<String[]> rows = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // Pattern.quote makes the separator literal, so "|" or "*" is not read as a regex;
                // the limit -1 keeps trailing empty fields, e.g. "a,b,," gives [a, b, "", ""].
                rows.add(line.split(java.util.regex.Pattern.quote(separator), -1));
            }
        } finally {
            reader.close();
        }
        return rows;
    }

    public static void writeCSV(OutputStream out, List<String[]> rows, String separator) throws IOException {
        StringBuilder builder = new StringBuilder();
        for (String[] row : rows) {
            for (int i = 0; i < row.length; i++) {
                if (i > 0) {
                    builder.append(separator);
                }
                // Fields are written as they are, without quoting, and each row ends with a
                // newline that readLine strips again.
                builder.append(row[i] == null ? "" : row[i]);
            }
            builder.append('\n');
        }
        writeString(out, builder.toString());
    }
}
