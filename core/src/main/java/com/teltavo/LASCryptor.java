/*
 * Keeps one shared password for encrypting and decrypting byte arrays and streams in the JNCryptor
 * AES-256 format. The password can be generated by initialize, restored from a Base64 wrapped copy
 * by unwrapKey, or set directly; encryptedKey holds the password encrypted under the current
 * passphrase, and getBase64SecretKey exports it. The encrypt, decrypt and stream methods throw
 * IllegalStateException until a password is held. The stream methods copy data in 4098-byte chunks
 * and report progress through a CryptorProgressCallback, whose onProgress can stop the copy by
 * returning false.
 */
package com.teltavo;

import android.util.Base64;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.AES256JNCryptorInputStream;
import org.cryptonode.jncryptor.AES256JNCryptorOutputStream;
import org.cryptonode.jncryptor.CryptorException;
import org.cryptonode.jncryptor.JNCryptor;
import com.teltavo.utils.LASUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public enum  LASCryptor{
    INSTANCE;

    private JNCryptor cryptor;
    private volatile String password;
    private volatile String passphrase;
    private volatile byte[] encryptedKey;

    /**
     * Initialize with given passphrase. A new password is generated and
     * encrypted with the passphrase; a <code>null</code> passphrase only
     * creates the cryptor.
     */
    public void initialize(String passphrase) throws CryptorException{
        if (cryptor == null) {
            cryptor = new AES256JNCryptor();
        }

        // With a non-null passphrase this replaces any password held before, so data encrypted
        // under the old password cannot be decrypted through this instance afterwards.
        generateKey(passphrase);
   }

    /**
     * Sets the password without a passphrase or encryptedKey, and still creates the cryptor so
     * encrypt and decrypt work right away.
     */
    void setPassword(String password) {
        this.password = password;
        if (cryptor == null) {
            cryptor = new AES256JNCryptor();
        }
    }

    /**
     * Change the passphrase used by LASCryptor.
     *
     */
    public void wrapKey(String newpass) throws CryptorException{

        passphrase = newpass;
        // Needs a password and a cryptor already in place. Only the wrapped copy changes; the
        // password itself stays the same, so data already encrypted stays readable.
        encryptedKey = cryptor.encryptData(password.getBytes(), newpass.toCharArray());
    }

    /**
     * Takes back the password from its Base64 wrapped form (a master key) and the passphrase that
     * wrapped it. On a wrong passphrase nothing changes.
     */
    public void unwrapKey(String masterKey, String passphrase) throws CryptorException {
        if (cryptor == null) {
            cryptor = new AES256JNCryptor();
        }
        byte[] key = Base64.decode(masterKey, Base64.DEFAULT);
        // getBytes and new String both use the platform default charset, so wrapping and
        // unwrapping match only when they run with the same default. All three fields are assigned
        // only after decryptData succeeds.
        this.password = new String(cryptor.decryptData(key, passphrase.toCharArray()));
        this.passphrase = passphrase;
        // The decoded bytes become the wrapped copy, so getBase64SecretKey returns the same key,
        // encoded again.
        this.encryptedKey = key;
    }

    // Generates a random password and keeps it encrypted with the passphrase.
    private void generateKey(String passphrase) throws CryptorException {
        if(passphrase == null){
            return ;
        }
        this.passphrase = passphrase;
        // The fresh password comes from LASUtils.getUUID and is stored both in clear form and
        // encrypted under the passphrase.
        this.password = LASUtils.getUUID();
        encryptedKey = cryptor.encryptData(this.password.getBytes(), passphrase.toCharArray());
    }

    public synchronized boolean isLoggedIn() {
        return password != null;
    }

    public String getPassword() {
        return password;
    }

    public String getBase64SecretKey() {
        // Base64.DEFAULT inserts line breaks, and unwrapKey decodes with the same flag, which
        // accepts them.
        return Base64.encodeToString(encryptedKey, Base64.DEFAULT);
    }

    private void ensureLoggedIn() {
        if (password == null) {
            throw new IllegalStateException(
                    "You must login or signup first before using cryptor.");
        }
    }

    public byte[] encrypt(final byte[] data) throws CryptorException {
        ensureLoggedIn();
        return cryptor.encryptData(data, password.toCharArray());
    }

    public byte[] decrypt(final byte[] data) throws  CryptorException{
        ensureLoggedIn();
        return cryptor.decryptData(data, password.toCharArray());
    }

    public void decryptStream(final java.io.InputStream in, final java.io.OutputStream out,
                           final int size, final CryptorProgressCallback progress) throws IOException {
        ensureLoggedIn();
        AES256JNCryptorInputStream cis = new AES256JNCryptorInputStream(in, password.toCharArray());
        final byte[] buffer = new byte[4098];
        int n = -1;
        int total = 0;
        boolean finished = true;
        try {
            // The loop ends when read returns -1 at end of input.
            while ((n = cis.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                total += n;
                // size is the expected number of bytes read. Example: 2049 bytes read of size 4098
                // reports 50. A size of 0 (length unknown) stops the percentage at 100.
                float percent = Math.min(100f, total * 100.0f / size);
                if (!reportProgress(progress, (int) percent)) {
                    finished = false;
                    break;
                }
            }
            // The closing 100 is sent only when the callback did not cancel. dispatchProgress
            // drops it if 100 was already reported.
            if (finished) {
                reportProgress(progress, 100);
            }
        } finally {
            if (out != null) {
                out.flush();
                out.close();
            }
            cis.close();
            if (in != null) {
                in.close();
            }
        }
    }

    public void encryptStream(final InputStream in, final OutputStream out, final CryptorProgressCallback progress) throws IOException, CryptorException {
        ensureLoggedIn();
        int total = 0;
        int size = 0;
        AES256JNCryptorOutputStream encryptedOut = null;
        try {
            // available() only estimates the bytes readable without blocking, so size may be
            // smaller than the full input.
            size = in.available();
            encryptedOut = new AES256JNCryptorOutputStream(out, password.toCharArray());
            int n = -1;
            byte []buffer = new byte[4098];
            while((n =in.read(buffer)) > 0) {
                encryptedOut.write(buffer, 0, n);
                total += n;
                // available() may be 0 or short of the whole, so the percentage stops at 100
                float percent = Math.min(100f, total * 100.0f / size);
                if (!reportProgress(progress, (int) percent)) {
                    break;
                }
            }
        } finally {
            if (in != null) {
                in.close();
            }
            // encryptedOut is flushed and closed before out, so its last encrypted bytes are
            // written while out is still open. If the constructor throws, only in and out are
            // closed.
            if (encryptedOut != null) {
                encryptedOut.flush();
                encryptedOut.close();
            }
            if (out != null) {
                out.flush();
                out.close();
            }
        }
    }

    public static abstract class CryptorProgressCallback {
        /**
         * Starts at 0 and only grows, so a 0 percent value is never sent. A callback reused for a
         * second stream stays silent until that stream passes the first one's highest value; for
         * example, after 100 nothing more is reported.
         */
        private Integer lastProgress = 0;

        /**
         * Override this function with your desired callback.
         */
        public abstract boolean onProgress(int percentDone);

        /**
         * Dispatch progress.
         */
        private boolean dispatchProgress(Integer percent) {
            // A repeated or falling percentage is not forwarded and counts as continue. Only
            // onProgress returning false stops the copy.
            if (percent > lastProgress) {
                lastProgress = percent;
                return onProgress(percent);
            }
            return true;
        }
    }

    private boolean reportProgress(final CryptorProgressCallback progress, final int percent) {
        // Without a callback the copy always runs to the end.
        if (progress == null) {
            return true;
        }

        return progress.dispatchProgress(percent);
    }
}
