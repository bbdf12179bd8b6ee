/*
 * Exercises the user API end to end against the test base's server: sign-up, save, fetch, find,
 * password check, username validation, email requests, password change, log-out, log-in, become
 * and delete. Each SDK call reports through a callback into a Result. The test then reads that
 * Result with get() where success is expected, or with error() where a failure code is expected.
 * Several checks depend on the data key: unwrap must give back LASCryptor's in-memory key, so
 * every password change must rewrap that same key. restart wipes in-memory state by reflection, so
 * the current user and the key must come back from what the SDK persisted.
 */
package com.teltavo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.teltavo.callback.ChangePasswordCallback;
import com.teltavo.callback.CheckPasswordCallback;
import com.teltavo.callback.DeleteCallback;
import com.teltavo.callback.FindCallback;
import com.teltavo.callback.GetCallback;
import com.teltavo.callback.LogInCallback;
import com.teltavo.callback.RequestEmailVerifyCallback;
import com.teltavo.callback.RequestPasswordResetCallback;
import com.teltavo.callback.SaveCallback;
import com.teltavo.callback.SignUpCallback;
import com.teltavo.callback.ValidateUsernameCallback;
import com.teltavo.exception.LASException;
import com.teltavo.utils.Md5;

import java.lang.reflect.Field;
import java.util.List;

import org.cryptonode.jncryptor.AES256JNCryptor;

import org.junit.Test;

import unnamed.AbstractCommand.CommandType;
import unnamed.UserRequest;

/** J7: users through LASUserManager. */
public class UserTest extends SdkTestBase {

    static LASUser signUp(String name, String password) {
        LASUser user = new LASUser();
        user.setUserName(name);
        user.setPassword(password);
        user.setEmail(name + "@example.com");
        final Result<Void> r = new Result<>();
        LASUserManager.signUpInBackground(user, new SignUpCallback() {
            @Override
            public void done(LASException e) {
                r.set(null, e);
            }
        });
        // Reads the outcome before returning, so callers only see the user once sign-up has
        // finished. The taken-name case in takenUsernameAndWrongPassword makes its own call
        // because it needs error() instead.
        r.get();
        return user;
    }

    /**
     * Hands back the Result unread, so a caller can take get() for a good log-in or error() for a
     * wrong one (101 in the tests below).
     */
    static Result<LASUser> logIn(String name, String password) {
        final Result<LASUser> r = new Result<>();
        LASUserManager.logInInBackground(name, password, new LogInCallback<LASUser>() {
            @Override
            public void done(LASUser user, LASException e) {
                r.set(user, e);
            }
        });
        return r;
    }

    static void save(LASUser user) {
        final Result<Void> r = new Result<>();
        LASUserManager.saveInBackground(user, new SaveCallback() {
            @Override
            public void done(LASException e) {
                r.set(null, e);
            }
        });
        r.get();
    }

    /**
     * Works by user name and old password rather than by a user object. The outcome depends on who
     * is signed in: the call gives 401 while another user is current.
     */
    private static Result<Void> changePassword(String name, String password, String newPassword) {
        final Result<Void> r = new Result<>();
        LASUserManager.changePasswordInBackground(name, password, newPassword, new ChangePasswordCallback() {
            @Override
            public void done(LASException e) {
                r.set(null, e);
            }
        });
        return r;
    }

    /** The data key that the master key holds, wrapped with the password's hash. */
    private static String unwrap(String masterKey, String password) throws Exception {
        // Decodes the Base64 text, then lets JNCryptor decrypt it with the characters of
        // Md5.encode(password) as its password. With the wrong password decryptData throws instead
        // of returning some other key, so the test fails there.
        return new String(new AES256JNCryptor().decryptData(Base64.decode(masterKey, Base64.DEFAULT),
                Md5.encode(password).toCharArray()), "UTF-8");
    }

    @Test
    public void userLifecycle() throws Exception {
        LASUser user = signUp("ann", "secret");
        assertNotNull(user.getObjectId());
        // A fresh sign-up counts as new and becomes the current user at once.
        assertTrue(user.isNew());
        assertEquals(user, LASUser.getCurrentUser());
        String key = LASCryptor.INSTANCE.getPassword();
        // The key wrapped into masterKey at sign-up must be the one LASCryptor holds in memory.
        assertEquals(key, unwrap(user.getString("masterKey"), "secret"));

        user.put("age", 30);
        save(user);

        final Result<LASUser> fetched = new Result<>();
        // copy carries only the object id, so everything asserted after the fetch had to come from
        // the server.
        LASUser copy = new LASUser();
        copy.setObjectId(user.getObjectId());
        LASUserManager.fetchInBackground(copy, new GetCallback<LASUser>() {
            @Override
            public void done(LASUser object, LASException e) {
                fetched.set(object, e);
            }
        });
        assertEquals(30, fetched.get().getInt("age"));
        // The fetch fills the object it was given as well as passing it to the callback; otherwise
        // copy would have no name.
        assertEquals("ann", copy.getUserName());

        final Result<List<LASUser>> found = new Result<>();
        // A FIND with a null user applies no conditions. ann is the only user this test has
        // created, so she must be first.
        new UserRequest(CommandType.FIND, (LASUser) null).execute2(new FindCallback<LASUser>() {
            @Override
            public void done(List<LASUser> results, LASException e) {
                found.set(results, e);
            }
        });
        assertEquals(user.getObjectId(), found.get().get(0).getObjectId());

        final Result<Void> check = new Result<>();
        LASUserManager.checkPasswordInBackground("ann", "secret", new CheckPasswordCallback() {
            @Override
            public void done(LASException e) {
                check.set(null, e);
            }
        });
        check.get();

        // validateUsername reports a taken name with 202, the same code a duplicate sign-up gets,
        // and succeeds for an unused name.
        final Result<Void> taken = new Result<>();
        LASUserManager.validateUsernameInBackground("ann", new ValidateUsernameCallback() {
            @Override
            public void done(LASException e) {
                taken.set(null, e);
            }
        });
        assertEquals(202, taken.error().getCode());
        final Result<Void> free = new Result<>();
        LASUserManager.validateUsernameInBackground("bob", new ValidateUsernameCallback() {
            @Override
            public void done(LASException e) {
                free.set(null, e);
            }
        });
        free.get();

        final Result<Void> reset = new Result<>();
        LASUserManager.requestPasswordResetInBackground("ann@example.com", new RequestPasswordResetCallback() {
            @Override
            public void done(LASException e) {
                reset.set(null, e);
            }
        });
        reset.get();
        final Result<Void> verify = new Result<>();
        LASUserManager.requestEmailVerifyInBackground("ann@example.com", new RequestEmailVerifyCallback() {
            @Override
            public void done(LASException e) {
                verify.set(null, e);
            }
        });
        verify.get();
        // The server records the emails in call order, so index 0 is the reset request and index 1
        // is the verify request.
        assertEquals("passwordReset", server.recorded("email").get(0).get("kind"));
        assertEquals("emailVerify", server.recorded("email").get(1).get("kind"));

        changePassword("ann", "secret", "better").get();
        // fetched is reused for a second fetch, so its done flag is cleared before the call.
        fetched.done = false;
        LASUserManager.fetchInBackground(copy, new GetCallback<LASUser>() {
            @Override
            public void done(LASUser object, LASException e) {
                fetched.set(object, e);
            }
        });
        // After the change, masterKey opens with the new password and still gives the same key.
        // Data encrypted earlier therefore stays readable.
        assertEquals(key, unwrap(fetched.get().getString("masterKey"), "better"));

        // The token is saved before logOut, because become needs it later. logOut both clears the
        // current user and stops the old object from being authenticated.
        String token = user.getSessionToken();
        LASUser.logOut();
        assertNull(LASUser.getCurrentUser());
        assertFalse(user.isAuthenticated());

        LASUser loggedIn = logIn("ann", "better").get();
        assertEquals(user.getObjectId(), loggedIn.getObjectId());
        assertEquals(loggedIn, LASUser.getCurrentUser());

        LASUser.logOut();
        final Result<LASUser> became = new Result<>();
        // become with the token from the first session brings back the same user and makes that
        // token current again. So the token outlives a log-out and a fresh log-in.
        LASUserManager.becomeInBackground(token, new LogInCallback<LASUser>() {
            @Override
            public void done(LASUser u, LASException e) {
                became.set(u, e);
            }
        });
        assertEquals(user.getObjectId(), became.get().getObjectId());
        assertEquals(token, LASUser.getCurrentSessionToken());

        final Result<Void> deleted = new Result<>();
        LASUserManager.deleteInBackground(became.get(), new DeleteCallback() {
            @Override
            public void done(LASException e) {
                deleted.set(null, e);
            }
        });
        deleted.get();
        // After the delete, a log-in with the right password fails with 101, the same code as a
        // wrong password.
        assertEquals(101, logIn("ann", "better").error().getCode());
    }

    @Test
    public void takenUsernameAndWrongPassword() {
        // ann is logged out before the second sign-up, so the null check below shows that a failed
        // sign-up does not make anyone current.
        signUp("ann", "secret");
        LASUser.logOut();
        LASUser again = new LASUser();
        again.setUserName("ann");
        again.setPassword("other");
        final Result<Void> r = new Result<>();
        LASUserManager.signUpInBackground(again, new SignUpCallback() {
            @Override
            public void done(LASException e) {
                r.set(null, e);
            }
        });
        assertEquals(202, r.error().getCode());
        assertNull(LASUser.getCurrentUser());

        assertEquals(101, logIn("ann", "wrong").error().getCode());
        assertNull(LASUser.getCurrentUser());

        // ann's password checks out, but bob is signed in: neither password changes
        signUp("bob", "pw");
        assertEquals(401, changePassword("ann", "secret", "new").error().getCode());
        LASUser.logOut();
        // Both original passwords still log in, which shows the 401 change altered neither
        // account.
        logIn("bob", "pw").get();
        logIn("ann", "secret").get();
    }

    /** A restart forgets the current user and the data key in memory. */
    private void restart() throws Exception {
        // Nulls LASCryptor's private password and encryptedKey by field name, so renaming either
        // field makes getDeclaredField throw here. initialize must then rebuild the current user
        // and the key from storage.
        TestUtils.clearCurrentUserFromMemory();
        for (String key : new String[] {"password", "encryptedKey"}) {
            Field field = LASCryptor.class.getDeclaredField(key);
            field.setAccessible(true);
            field.set(LASCryptor.INSTANCE, null);
        }
        LASConfig.initialize(app, APP_ID, CLIENT_KEY);
    }

    @Test
    public void currentUserSurvivesRestart() throws Exception {
        LASUser user = signUp("ann", "secret");
        // sealed is made with the data key before any restart. Decrypting it at the end, after a
        // restart and two password changes, shows the same key was kept throughout.
        byte[] sealed = LASCryptor.INSTANCE.encrypt(new byte[] {7});
        restart();

        LASUser restored = LASUser.getCurrentUser();
        assertNotNull(restored);
        assertEquals(user.getObjectId(), restored.getObjectId());
        assertEquals("ann", restored.getUserName());
        assertEquals(user.getSessionToken(), restored.getSessionToken());
        // The restored user keeps its session token and stays authenticated, so the save right
        // after goes through without a new log-in.
        assertTrue(restored.isAuthenticated());
        restored.put("age", 31);
        save(restored);

        changePassword("ann", "secret", "better").get();
        restart();
        // This change starts from the state initialize rebuilt, with the password set before the
        // restart.
        changePassword("ann", "better", "best").get();
        LASUser.logOut();
        logIn("ann", "best").get();
        assertArrayEquals(new byte[] {7}, LASCryptor.INSTANCE.decrypt(sealed));

        LASUser.logOut();
        // Memory is cleared after logOut, so the null below shows logOut also removed the stored
        // user. As restart shows, that stored copy would otherwise come back.
        TestUtils.clearCurrentUserFromMemory();
        assertNull(LASUser.getCurrentUser());
    }
}
