/*
 * Covers anonymous and automatic users, and sign-in through Facebook, Twitter, Google and
 * Instagram; into and saved adapt the SDK callbacks into Result objects. Each provider is
 * initialized before use. The interactive logins take a Robolectric activity, while the token
 * variants pass ids and tokens directly. The linking tests check that linking and unlinking
 * survive a reload of the current user, and that a provider account already owned by one user
 * cannot be linked to another.
 */
package com.teltavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.teltavo.callback.LogInCallback;
import com.teltavo.callback.SaveCallback;
import com.teltavo.exception.LASException;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J8 anonymous user and J9 social sign-in. */
public class SocialLoginTest extends SdkTestBase {

    private static LogInCallback<LASUser> into(final Result<LASUser> r) {
        return new LogInCallback<LASUser>() {
            @Override
            public void done(LASUser user, LASException e) {
                r.set(user, e);
            }
        };
    }

    private static SaveCallback saved(final Result<Void> r) {
        return new SaveCallback() {
            @Override
            public void done(LASException e) {
                r.set(null, e);
            }
        };
    }

    @Test
    public void anonymousUser() throws Exception {
        Result<LASUser> r = new Result<>();
        LASAnonymousUtils.loginInBackground(into(r));
        // get() waits for the login and fails the test on an error.
        LASUser anonymous = r.get();
        assertNotNull(anonymous.getObjectId());
        assertTrue(anonymous.isNew());
        assertTrue(LASAnonymousUtils.isLinked(anonymous));
        // An anonymous login becomes the current user.
        assertEquals(anonymous, LASUser.getCurrentUser());

        LASUser.logOut();
        // The SDK has no way to turn the automatic user off again; the test resets the flag.
        Field enabled = LASUser.class.getDeclaredField("automaticUserEnabled");
        enabled.setAccessible(true);
        LASUser.enableAutomaticUser();
        try {
            LASUser automatic = LASUser.getCurrentUser();
            assertTrue(LASAnonymousUtils.isLinked(automatic));
            // The automatic user exists only locally until it is saved, so it has no object id
            // yet.
            assertNull(automatic.getObjectId());
            automatic.setUserName("carl");
            automatic.setPassword("secret");
            Result<Void> saved = new Result<>();
            LASUserManager.saveInBackground(automatic, saved(saved));
            saved.get();
            assertNotNull(automatic.getObjectId());
            // Saving it with a user name and password gives it an id and removes the anonymous
            // link.
            assertFalse(LASAnonymousUtils.isLinked(automatic));
        } finally {
            enabled.set(null, false);
        }
        LASUser.logOut();
        // After logging out, the saved credentials work as an ordinary login.
        assertEquals("carl", UserTest.logIn("carl", "secret").get().getUserName());
    }

    @Test
    public void socialSignIn() {
        LASFacebookUtils.initialize("fbApp", "fbSecret");
        LASTwitterUtils.initialize("twKey", "twSecret");
        LASGoogleUtils.initialize("ggId", "ggSecret");
        LASInstagramUtils.initialize("igId", "igSecret");
        // The interactive logins need a live activity, and setup() takes it through its start
        // lifecycle.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        Result<LASUser> fb = new Result<>();
        LASFacebookUtils.logInInBackground(activity, into(fb));
        assertTrue(LASFacebookUtils.isLinked(fb.get()));
        assertTrue(fb.get().isNew());
        Result<LASUser> tw = new Result<>();
        LASTwitterUtils.logInInBackground(activity, into(tw));
        assertTrue(LASTwitterUtils.isLinked(tw.get()));
        Result<LASUser> gg = new Result<>();
        LASGoogleUtils.logInInBackground(activity, into(gg));
        assertTrue(LASGoogleUtils.isLinked(gg.get()));
        Result<LASUser> ig = new Result<>();
        LASInstagramUtils.logInInBackground(activity, into(ig));
        assertTrue(LASInstagramUtils.isLinked(ig.get()));
        // The last login, Instagram, is left as the current user.
        assertEquals(ig.get(), LASUser.getCurrentUser());
        // Four distinct ids show that each provider created its own user.
        assertEquals(4, new java.util.HashSet<>(java.util.Arrays.asList(fb.get().getObjectId(),
                tw.get().getObjectId(), gg.get().getObjectId(), ig.get().getObjectId())).size());

        Result<LASUser> fbToken = new Result<>();
        // The token logins skip the activity and pass the provider's user id and token directly.
        LASFacebookUtils.logInInBackground("fb-42", "token42", 0L, into(fbToken));
        assertTrue(LASFacebookUtils.isLinked(fbToken.get()));
        Result<LASUser> twToken = new Result<>();
        LASTwitterUtils.logInBackground("jay", "twToken", "twTokenSecret", into(twToken));
        assertTrue(LASTwitterUtils.isLinked(twToken.get()));

        LASUser user = UserTest.signUp("ann", "secret");
        Result<Void> linked = new Result<>();
        // Links Google and then Twitter to a password user, then unlinks Google.
        LASGoogleUtils.linkInBackground(user, activity, saved(linked));
        linked.get();
        assertTrue(LASGoogleUtils.isLinked(user));
        Result<Void> linkedTw = new Result<>();
        LASTwitterUtils.linkInBackground(user, "ann_tw", "t", "s", saved(linkedTw));
        linkedTw.get();
        assertTrue(LASTwitterUtils.isLinked(user));
        Result<Void> unlinked = new Result<>();
        LASGoogleUtils.unlinkInBackground(user, saved(unlinked));
        unlinked.get();
        assertFalse(LASGoogleUtils.isLinked(user));

        // Dropping the in-memory user makes getCurrentUser load the stored copy. That copy must
        // show Google unlinked and Twitter still linked.
        TestUtils.clearCurrentUserFromMemory();
        LASUser restored = LASUser.getCurrentUser();
        assertFalse(LASGoogleUtils.isLinked(restored));
        assertTrue(LASTwitterUtils.isLinked(restored));
    }

    @Test
    public void linkedUserLogsInAgainAsSameUser() {
        LASFacebookUtils.initialize("fbApp", "fbSecret");
        Result<LASUser> other = new Result<>();
        // fb-77 becomes owned by a separate user before the password user signs up.
        LASFacebookUtils.logInInBackground("fb-77", "token77", 0L, into(other));
        other.get();
        LASUser.logOut();
        LASUser user = UserTest.signUp("ann", "secret");
        Result<Void> linked = new Result<>();
        LASFacebookUtils.linkInBackground(user, "fb-7", "token7", 0L, saved(linked));
        linked.get();
        Result<Void> refused = new Result<>();
        LASFacebookUtils.linkInBackground(user, "fb-77", "token77", 0L, saved(refused));
        // Linking an account that another user already owns is refused with code 137, and the user
        // keeps the existing fb-7 link.
        assertEquals(137, refused.error().getCode());
        assertTrue(LASFacebookUtils.isLinked(user));
        // A later save must not drop the link.
        user.put("age", 30);
        Result<Void> later = new Result<>();
        LASUserManager.saveInBackground(user, saved(later));
        later.get();
        LASUser.logOut();

        Result<LASUser> again = new Result<>();
        // A new token for the same Facebook id logs into the existing user, which is not new and
        // keeps its user name.
        LASFacebookUtils.logInInBackground("fb-7", "token7b", 0L, into(again));
        assertEquals(user.getObjectId(), again.get().getObjectId());
        assertFalse(again.get().isNew());
        assertEquals("ann", again.get().getUserName());
        assertTrue(LASFacebookUtils.isLinked(again.get()));
    }
}
