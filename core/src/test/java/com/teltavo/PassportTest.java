/*
 * Walks a passport account through LASPassportManager: sign-up, log-in, saving and reading fields,
 * earning and spending coins, linking to an app user, and log-out. The helpers register, earn and
 * consume wrap the callback calls into Result holders. register reads its result at once, while
 * earn and consume return theirs so a test can check either the balance or the error. The steps in
 * passportLifecycle depend on each other, since the coin balance reached before linking is the one
 * the linked app user reports.
 */
package com.teltavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.teltavo.callback.ConsumeCoinCallback;
import com.teltavo.callback.EarnCoinCallback;
import com.teltavo.callback.GetCallback;
import com.teltavo.callback.LogInCallback;
import com.teltavo.callback.LogOutCallback;
import com.teltavo.callback.SaveCallback;
import com.teltavo.callback.SignUpCallback;
import com.teltavo.exception.LASException;

import org.junit.Test;

/** J10: passports through LASPassportManager. */
public class PassportTest extends SdkTestBase {

    /**
     * The e-mail is built from the name, and log-in below uses that e-mail rather than the name.
     */
    private static LASPassport register(String name, String password) {
        LASPassport passport = new LASPassport();
        passport.setUserName(name);
        passport.setPassword(password);
        passport.setEmail(name + "@example.com");
        final Result<Void> r = new Result<>();
        LASPassportManager.signUpInBackground(passport, new SignUpCallback() {
            @Override
            public void done(LASException e) {
                r.set(null, e);
            }
        });
        r.get();
        return passport;
    }

    private static SaveCallback saved(final Result<Void> r) {
        return new SaveCallback() {
            @Override
            public void done(LASException e) {
                r.set(null, e);
            }
        };
    }

    private static Result<Integer> earn(LASPassport passport, int amount) {
        final Result<Integer> r = new Result<>();
        LASPassportManager.earnCoinInBackground(passport, amount, new EarnCoinCallback() {
            @Override
            public void done(int coins, LASException e) {
                r.set(coins, e);
            }
        });
        return r;
    }

    private static Result<Integer> consume(LASPassport passport, int amount) {
        final Result<Integer> r = new Result<>();
        LASPassportManager.consumeCoinInBackground(passport, amount, new ConsumeCoinCallback() {
            @Override
            public void done(int coins, LASException e) {
                r.set(coins, e);
            }
        });
        return r;
    }

    @Test
    public void passportLifecycle() {
        LASPassport passport = register("pam", "secret");
        assertTrue(passport.isNew());
        // Sign-up alone already makes the new passport the current one, before any log-in.
        assertEquals(passport, LASPassport.getCurrentPassport());

        final Result<LASPassport> login = new Result<>();
        LASPassportManager.logInInBackground("pam@example.com", "secret", new LogInCallback<LASPassport>() {
            @Override
            public void done(LASPassport user, LASException e) {
                login.set(user, e);
            }
        });
        // The passport returned by log-in replaces the signed-up object for all remaining steps.
        passport = login.get();
        assertEquals(passport, LASPassport.getCurrentPassport());

        passport.put("nickname", "P");
        Result<Void> save = new Result<>();
        LASPassportManager.saveInBackground(passport, saved(save));
        save.get();
        final Result<LASPassport> info = new Result<>();
        LASPassportManager.getInfoInBackground(passport, new GetCallback<LASPassport>() {
            @Override
            public void done(LASPassport object, LASException e) {
                info.set(object, e);
            }
        });
        // The fetched info carries both the nickname saved just before and the user name set at
        // sign-up.
        assertEquals("P", info.get().getString("nickname"));
        assertEquals("pam", info.get().getUserName());

        // Starting from no coins, earning 10 reports 10 and spending 3 leaves 7; each callback
        // receives the new total.
        assertEquals(10, (int) earn(passport, 10).get());
        assertEquals(7, (int) consume(passport, 3).get());

        LASUser user = UserTest.signUp("ann", "secret");
        Result<Void> link = new Result<>();
        // Linking takes the passport's user name and password, not the passport object, plus the
        // app user to tie it to.
        LASPassportManager.linkInBackground("pam", "secret", user, saved(link));
        link.get();
        final Result<LASUser> appUser = new Result<>();
        LASPassportManager.getInfoWithAppInBackground(passport, new GetCallback<LASUser>() {
            @Override
            public void done(LASUser object, LASException e) {
                appUser.set(object, e);
            }
        });
        assertEquals(user.getObjectId(), appUser.get().getObjectId());
        assertEquals(passport.getObjectId(), appUser.get().getPassportId());
        // The linked app user reports the passport's balance of 7 reached by the earlier earn and
        // consume.
        assertEquals(7, appUser.get().getCoin());
        Result<Void> unlink = new Result<>();
        LASPassportManager.unlinkInBackground(user, saved(unlink));
        unlink.get();

        final Result<Void> logout = new Result<>();
        LASPassportManager.logOutInBackground(passport, new LogOutCallback() {
            @Override
            public void done(LASException e) {
                logout.set(null, e);
            }
        });
        logout.get();
        assertNull(LASPassport.getCurrentPassport());
    }

    @Test
    public void consumingMoreCoinsThanHeldFails() {
        LASPassport passport = register("pam", "secret");
        // The next call asks for one coin more than the balance of 5, so it must fail.
        assertEquals(5, (int) earn(passport, 5).get());
        LASException e = consume(passport, 6).error();
        assertEquals(119, e.getCode());
    }
}
