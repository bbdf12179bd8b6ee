/*
 * Checks against the test server that an object's ACL decides which signed-in user may read or
 * write it. The helpers sign up, save, fetch by a fresh reference and find, each collecting the
 * callback's outcome in a Result. Sign-up first logs out, so the new user becomes current. saved
 * builds a "Note" with v = 1. The first test covers per-user ACLs, public-read ACLs and the
 * default ACL; the second grants read access through a role and switches users between calls.
 */
package com.teltavo;

import static org.junit.Assert.assertEquals;

import com.teltavo.callback.FindCallback;
import com.teltavo.callback.GetCallback;
import com.teltavo.callback.LogInCallback;
import com.teltavo.callback.SaveCallback;
import com.teltavo.callback.SignUpCallback;
import com.teltavo.exception.LASException;

import org.junit.After;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import unnamed.AbstractCommand.CommandType;
import unnamed.RoleRequest;

/** J6: ACLs on saved objects, the default ACL, a role in an ACL. */
public class AclTest extends SdkTestBase {

    /**
     * The default ACL is static, so it is cleared after each test; otherwise a later saved(null)
     * would carry it.
     */
    @After
    public void noDefaultAcl() {
        LASACL.setDefaultACL(null, false);
    }

    private static LASUser signUp(String name) {
        LASUser.logOut();
        LASUser user = new LASUser();
        user.setUserName(name);
        user.setPassword("pw");
        final Result<Void> r = new Result<>();
        LASUserManager.signUpInBackground(user, new SignUpCallback() {
            @Override
            public void done(LASException e) {
                r.set(null, e);
            }
        });
        r.get();
        return user;
    }

    private static Result<Void> save(LASObject o) {
        final Result<Void> r = new Result<>();
        LASDataManager.saveInBackground(o, new SaveCallback() {
            @Override
            public void done(LASException e) {
                r.set(null, e);
            }
        });
        return r;
    }

    private static Result<LASObject> fetch(LASObject o) {
        final Result<LASObject> r = new Result<>();
        // A new reference holding only class and id is fetched, so the outcome comes from the
        // server for the current user, not from the fields of the object passed.
        LASDataManager.fetchInBackground(LASObject.createWithoutData(o.getClassName(), o.getObjectId()),
                new GetCallback<LASObject>() {
                    @Override
                    public void done(LASObject object, LASException e) {
                        r.set(object, e);
                    }
                });
        return r;
    }

    private static Result<List<LASObject>> find(LASQuery<LASObject> q) {
        final Result<List<LASObject>> r = new Result<>();
        LASQueryManager.findAllInBackground(q, new FindCallback<LASObject>() {
            @Override
            public void done(List<LASObject> results, LASException e) {
                r.set(results, e);
            }
        });
        return r;
    }

    private static LASObject saved(LASACL acl) {
        LASObject o = new LASObject("Note");
        // With a null ACL nothing is set, so the object gets whatever default ACL is in force at
        // save time.
        if (acl != null) {
            o.setACL(acl);
        }
        o.put("v", 1);
        save(o).get();
        return o;
    }

    @Test
    public void privateObjectsAndDefaultAcl() {
        LASUser alice = signUp("alice");
        LASObject secret = saved(new LASACL(alice));
        LASACL readable = new LASACL(alice);
        readable.setPublicReadAccess(true);
        LASObject shown = saved(readable);
        // From here, objects saved without an ACL take the default; the true flag gives the
        // current user, alice, access, as the write-access assert shows.
        LASACL.setDefaultACL(new LASACL(), true);
        LASObject byDefault = saved(null);
        assertEquals(true, byDefault.getACL().getWriteAccess(alice));
        // The query names only the three ids, so other notes on the server don't change the
        // counts; alice, owner of all three, finds 3.
        LASQuery<LASObject> notes = LASQuery.<LASObject>getQuery("Note").whereContainedIn("objectId",
                Arrays.asList(secret.getObjectId(), shown.getObjectId(), byDefault.getObjectId()))
                .setCachePolicy(LASQuery.CachePolicy.CACHE_ELSE_NETWORK);
        assertEquals(3, find(notes).get().size());

        // signUp logs alice out, so bob is now current and has no entry in the ACLs of secret or
        // byDefault.
        signUp("bob");
        assertEquals(101, fetch(secret).error().getCode());
        assertEquals(101, fetch(byDefault).error().getCode());
        // The same CACHE_ELSE_NETWORK query gives bob 1 rather than alice's 3, so another user's
        // cached result is not served here; only shown, with public read, is visible.
        Result<List<LASObject>> found = find(notes);
        assertEquals(1, found.get().size());
        LASObject reply = new LASObject("Note");
        reply.put("about", found.get().get(0));
        // Bob may save his own object pointing to a note he can only read.
        save(reply).get();
        LASObject copy = fetch(shown).get();
        copy.put("v", 2);
        // Public read gives no write: saving a change to shown as bob fails with code 119.
        assertEquals(119, save(copy).error().getCode());
    }

    @Test
    public void roleInAcl() {
        // bob is signed up first only to have a user id for the role; alice, signed up last, is
        // current when the role and the object are saved.
        LASUser bob = signUp("bob");
        LASUser alice = signUp("alice");
        LASRole role = new LASRole();
        role.put("name", "staff");
        role.put("users", Arrays.asList(LASObject.createWithoutData("_User", bob.getObjectId())));
        final Result<Void> s = new Result<>();
        // The role is saved, fetched and found through RoleRequest directly, and each step is
        // checked before the ACL part relies on it.
        new RoleRequest<>(CommandType.SAVE, role).execute2(new SaveCallback() {
            @Override
            public void done(LASException e) {
                s.set(null, e);
            }
        });
        s.get();
        final Result<LASRole> f = new Result<>();
        new RoleRequest<>(CommandType.FETCH, LASObject.createWithoutData(LASRole.class, role.getObjectId()))
                .execute2(new GetCallback<LASRole>() {
                    @Override
                    public void done(LASRole object, LASException e) {
                        f.set(object, e);
                    }
                });
        assertEquals("staff", f.get().getName());
        final Result<List<LASRole>> all = new Result<>();
        new RoleRequest<>(CommandType.FIND, (LASRole) null).execute2(new FindCallback<LASRole>() {
            @Override
            public void done(List<LASRole> results, LASException e) {
                all.set(results, e);
            }
        });
        assertEquals(role.getObjectId(), all.get().get(0).getObjectId());

        LASACL acl = new LASACL(alice);
        acl.setRoleReadAccess(role, true);
        LASObject o = saved(acl);
        // With no user logged in, neither alice's entry nor the role applies, so the fetch fails
        // with 101.
        LASUser.logOut();
        assertEquals(101, fetch(o).error().getCode());
        final Result<LASUser> in = new Result<>();
        LASUserManager.logInInBackground("bob", "pw", new LogInCallback<LASUser>() {
            @Override
            public void done(LASUser user, LASException e) {
                in.set(user, e);
            }
        });
        in.get();
        // bob has no entry of his own in the ACL; he reads v through his membership in "staff".
        assertEquals(1, fetch(o).get().getInt("v"));
    }
}
