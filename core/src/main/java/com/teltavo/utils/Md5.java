/*
 * Computes MD5 over a string's UTF-8 bytes or over a whole stream read in 8 KB chunks, and renders
 * the 16-byte digest as 32 lower-case hex digits.
 */
package com.teltavo.utils;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lower-case hex text.
 */
public final class Md5 {
    private Md5() {
    }

    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a required algorithm in Java, so the checked exception is only rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // b & 0xff stops sign extension and %02x pads to two digits, so byte -1 gives "ff" and
            // 5 gives "05".
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }

    public static String encode(String text) {
        try {
            return hex(digest().digest(text.getBytes("UTF-8")));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Digests the whole stream and closes it.
     */
    public static String encode(InputStream in) throws IOException {
        MessageDigest digest = digest();
        byte[] buffer = new byte[8192];
        try {
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        } finally {
            // The stream is closed even when a read fails.
            in.close();
        }
        return hex(digest.digest());
    }
}
