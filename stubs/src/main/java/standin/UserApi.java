// Part of the stand-in for the hosted back end (not the real service): users, sessions, passports and coins.
package standin;

import standin.Wire.Failure;
import standin.Wire.Reply;
import standin.Wire.Request;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** PROTOCOL.md 2.3 and 2.4. */
final class UserApi {
    private final Store store;
    private final ObjectApi objects;

    UserApi(Store store, ObjectApi objects) {
        this.store = store;
        this.objects = objects;
    }

    // ---- users ----

    private String newToken(Map<String, String> tokens, Map<String, Object> rec) {
        String token = Store.randomId(32);
        tokens.put(token, (String) rec.get("objectId"));
        return token;
    }

    private Map<String, Object> session(Map<String, Object> user, String token) {
        Map<String, Object> v = Store.view(Store.USER, user, (String) user.get("objectId"));
        v.put("sessionToken", token);
        return v;
    }

    private Map<String, Object> userByName(Object username) {
        return username == null ? null : store.findBy(Store.USER, "username", Json.text(username));
    }

    /** Id of the user whose authData[type] has the same id (else name) as data; null if none. */
    private String authOwner(String type, Object data) {
        if (!(data instanceof Map) || ((Map<?, ?>) data).isEmpty()) {
            return null;
        }
        Map<?, ?> d = (Map<?, ?>) data;
        String key = d.get("id") != null ? "id" : "name";
        if (d.get(key) == null) {
            return null;
        }
        for (Map<String, Object> u : store.all(Store.USER)) {
            Object auth = u.get("authData");
            Object mine = auth instanceof Map ? ((Map<?, ?>) auth).get(type) : null;
            if (mine instanceof Map && Json.same(((Map<?, ?>) mine).get(key), d.get(key))) {
                return (String) u.get("objectId");
            }
        }
        return null;
    }

    private static boolean unlinks(Object data) {
        return data == null || (data instanceof Map && ((Map<?, ?>) data).isEmpty());
    }

    /** authData entries of another user than {@code self} are 400/137. */
    private void checkAuth(Map<String, Object> authData, String self) {
        for (Map.Entry<String, Object> e : authData.entrySet()) {
            String owner = authOwner(e.getKey(), e.getValue());
            if (owner != null && !owner.equals(self)) {
                throw Failure.duplicate("authData " + e.getKey() + " is linked to another user");
            }
        }
    }

    /** Merges authData into the user: empty or null entries unlink; returns the unlinked types as nulls. */
    private static Map<String, Object> mergeAuth(Map<String, Object> user, Map<String, Object> authData) {
        Map<String, Object> stored = user.get("authData") instanceof Map
                ? Json.copyMap(Json.map(user.get("authData"), "authData")) : new LinkedHashMap<String, Object>();
        Map<String, Object> removed = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> e : authData.entrySet()) {
            if (unlinks(e.getValue())) {
                stored.remove(e.getKey());
                removed.put(e.getKey(), null);
            } else {
                stored.put(e.getKey(), e.getValue());
            }
        }
        if (stored.isEmpty()) {
            user.remove("authData");
        } else {
            user.put("authData", stored);
        }
        return removed;
    }

    private static Map<String, Object> authData(Map<String, Object> body) {
        Object a = body.get("authData");
        return a == null ? new LinkedHashMap<String, Object>() : Json.map(a, "authData");
    }

    /** POST users: sign-up when the body has a username, else log in or create by authData. */
    Reply post(Request r) {
        Map<String, Object> body = r.object();
        body.remove("sessionToken");
        body.remove("isNew");
        Map<String, Object> auth = authData(body);
        if (body.get("username") != null) {
            if (!(body.get("password") instanceof String)) {
                throw Failure.bad("missing password");
            }
            if (userByName(body.get("username")) != null) {
                throw new Failure(400, 202, "username taken");
            }
            checkAuth(auth, null);
            return Reply.created(createUser(body, auth));
        }
        String found = null;
        for (Map.Entry<String, Object> e : auth.entrySet()) {
            found = authOwner(e.getKey(), e.getValue());
            if (found != null) {
                break;
            }
        }
        if (found == null) {
            boolean any = false;
            for (Object data : auth.values()) {
                any |= !unlinks(data);
            }
            if (!any) {
                throw Failure.bad("missing username or authData");
            }
            Map<String, Object> v = createUser(body, auth);
            v.put("isNew", true);
            return Reply.created(v);
        }
        checkAuth(auth, found);
        Map<String, Object> user = store.get(Store.USER, found);
        Object iids = body.get("installationIds");
        if (iids instanceof List) {
            body.remove("installationIds");
        }
        Store.applyOps(user, body, "authData");
        if (iids instanceof List) {
            List<Object> all = user.get("installationIds") instanceof List
                    ? new ArrayList<Object>((List<?>) user.get("installationIds")) : new ArrayList<Object>();
            for (Object iid : (List<?>) iids) {
                if (!Json.contains(all, iid)) {
                    all.add(iid);
                }
            }
            user.put("installationIds", all);
        }
        mergeAuth(user, auth);
        Store.touch(user);
        Map<String, Object> v = session(user, newToken(store.userTokens, user));
        v.put("isNew", false);
        return Reply.ok(v);
    }

    private Map<String, Object> createUser(Map<String, Object> body, Map<String, Object> auth) {
        Map<String, Object> fields = new LinkedHashMap<String, Object>();
        Store.applyOps(fields, body, "authData");
        mergeAuth(fields, auth);
        Map<String, Object> user = store.insert(Store.USER, fields);
        return session(user, newToken(store.userTokens, user));
    }

    /** POST login {"username","password","installationIds":[iid]} */
    Reply login(Request r) {
        Map<String, Object> body = r.object();
        Map<String, Object> user = userByName(body.get("username"));
        Object password = body.get("password");
        if (user == null || password == null || !Json.text(password).equals(Json.text(user.get("password")))) {
            throw Failure.notFound("user or password");
        }
        Object iids = body.get("installationIds");
        String iid = iids instanceof List && !((List<?>) iids).isEmpty() ? Json.text(((List<?>) iids).get(0)) : null;
        if (iid != null && !iid.isEmpty()) {
            List<Object> all = user.get("installationIds") instanceof List
                    ? new ArrayList<Object>((List<?>) user.get("installationIds")) : new ArrayList<Object>();
            if (!all.contains(iid)) {
                all.add(iid);
            }
            user.put("installationIds", all);
            Store.touch(user);
        }
        return Reply.ok(session(user, newToken(store.userTokens, user)));
    }

    /** GET users/me with the given token. */
    Reply become(Request r) {
        if (r.userId == null) {
            throw Failure.needSession();
        }
        return Reply.ok(session(store.get(Store.USER, r.userId), r.token));
    }

    /** The user addressed by a save or delete: exists, readable, and the caller's own (master skips). */
    private Map<String, Object> own(String id, Request r) {
        Map<String, Object> user = objects.readable(Store.USER, id, r);
        if (!r.master) {
            if (r.userId == null) {
                throw Failure.needSession();
            }
            if (!r.userId.equals(id)) {
                throw Failure.forbidden("not your user");
            }
        }
        return user;
    }

    /** PUT users/<id> and PUT classes/_User/<id> (also change password). */
    Reply save(String id, Request r) {
        Map<String, Object> body = r.object();
        body.remove("sessionToken");
        body.remove("isNew");
        Map<String, Object> user = own(id, r);
        Object username = body.get("username");
        if (username != null && !Json.same(username, user.get("username"))) {
            if (userByName(username) != null) {
                throw new Failure(400, 202, "username taken");
            }
        }
        Map<String, Object> auth = authData(body);
        checkAuth(auth, id);
        Map<String, Object> reply = Json.obj();
        reply.putAll(Store.applyOps(user, body, "authData"));
        Map<String, Object> removed = mergeAuth(user, auth);
        Store.touch(user);
        reply.put("updatedAt", user.get("updatedAt"));
        if (!removed.isEmpty()) {
            reply.put("authData", removed);
        }
        return Reply.ok(reply);
    }

    Reply delete(String id, Request r) {
        own(id, r);
        store.table(Store.USER).remove(id);
        store.userTokens.values().removeIf(id::equals);
        return Reply.ok(Json.obj());
    }

    Reply list(Request r) {
        return Reply.ok(Json.obj("results", objects.results(Store.USER, r)));
    }

    /** requestPasswordReset / requestEmailVerify: records the mail. */
    Reply mail(String kind, Request r) {
        String email = Json.string(r.object(), "email");
        if (store.findBy(Store.USER, "email", email) == null) {
            throw Failure.notFound("user with this e-mail");
        }
        List<Object> to = new ArrayList<Object>();
        to.add(email);
        // The mail is only stored as a record, so nothing is sent, unlike the hosted service,
        // which sends the e-mail to the user.
        store.record("email", Json.obj("kind", kind, "to", to));
        return Reply.ok(Json.obj());
    }

    Reply checkPassword(Request r) {
        Map<String, Object> body = r.object();
        Map<String, Object> user = userByName(Json.string(body, "username"));
        Object password = body.get("password");
        boolean match = user != null && password != null && Json.text(password).equals(Json.text(user.get("password")));
        return Reply.ok(Json.obj("success", match));
    }

    Reply validate(Request r) {
        return Reply.ok(Json.obj("success", userByName(Json.string(r.object(), "username")) != null));
    }

    // ---- passports ----

    private Map<String, Object> passportSession(Map<String, Object> p, String token) {
        Map<String, Object> v = Store.view(Store.PASSPORT, p, null);
        v.put("sessionToken", token);
        return v;
    }

    Reply register(Request r) {
        Map<String, Object> body = r.object();
        body.remove("sessionToken");
        body.remove("isNew");
        if (!(body.get("password") instanceof String)) {
            throw Failure.bad("missing password");
        }
        Object username = body.get("username");
        if (username != null && store.findBy(Store.PASSPORT, "username", Json.text(username)) != null) {
            throw new Failure(400, 202, "username taken");
        }
        Map<String, Object> fields = new LinkedHashMap<String, Object>();
        Store.applyOps(fields, body);
        Map<String, Object> p = store.insert(Store.PASSPORT, fields);
        return Reply.created(passportSession(p, newToken(store.passportTokens, p)));
    }

    /** The passport whose username or e-mail is loginid and whose password matches, else 404/101. */
    private Map<String, Object> passportLogin(Map<String, Object> body) {
        String loginid = Json.string(body, "loginid");
        Object password = body.get("password");
        for (Map<String, Object> p : store.all(Store.PASSPORT)) {
            if ((loginid.equals(p.get("username")) || loginid.equals(p.get("email")))
                    && password != null && Json.text(password).equals(Json.text(p.get("password")))) {
                return p;
            }
        }
        throw Failure.notFound("passport or password");
    }

    Reply passportLogin(Request r) {
        Map<String, Object> p = passportLogin(r.object());
        return Reply.ok(passportSession(p, newToken(store.passportTokens, p)));
    }

    private Map<String, Object> myPassport(Request r) {
        if (r.passportId == null) {
            throw Failure.needSession();
        }
        return store.get(Store.PASSPORT, r.passportId);
    }

    Reply info(Request r) {
        return Reply.ok(Store.view(Store.PASSPORT, myPassport(r), null));
    }

    Reply appUserInfo(Request r) {
        Map<String, Object> p = myPassport(r);
        Map<String, Object> user = store.findBy(Store.USER, "passport", (String) p.get("objectId"));
        if (user == null) {
            throw Failure.notFound("app user");
        }
        Map<String, Object> v = Store.view(Store.USER, user, null);
        v.put("passport", p.get("objectId"));
        v.put("coin", balance(p));
        return Reply.ok(v);
    }

    /** PUT passport/<id> and PUT classes/_Passport/<id>. */
    Reply savePassport(String id, Request r) {
        Map<String, Object> body = r.object();
        body.remove("sessionToken");
        body.remove("isNew");
        Map<String, Object> p = ownPassport(id, r);
        Map<String, Object> reply = Json.obj();
        reply.putAll(Store.applyOps(p, body));
        Store.touch(p);
        reply.put("updatedAt", p.get("updatedAt"));
        return Reply.ok(reply);
    }

    Reply deletePassport(String id, Request r) {
        ownPassport(id, r);
        store.table(Store.PASSPORT).remove(id);
        store.passportTokens.values().removeIf(id::equals);
        return Reply.ok(Json.obj());
    }

    private Map<String, Object> ownPassport(String id, Request r) {
        Map<String, Object> p = objects.readable(Store.PASSPORT, id, r);
        if (!r.master) {
            if (r.passportId == null) {
                throw Failure.needSession();
            }
            if (!r.passportId.equals(id)) {
                throw Failure.forbidden("not your passport");
            }
        }
        return p;
    }

    private static long balance(Map<String, Object> p) {
        Object c = p.get("coin");
        return c instanceof Number ? ((Number) c).longValue() : 0L;
    }

    /** earnAppCoin (sign +1) and consumeAppCoin (sign -1). */
    Reply coins(int sign, Request r) {
        Object n = r.object().get("coin");
        Map<String, Object> p = myPassport(r);
        if (!(n instanceof Number) || !Json.integral(n) || ((Number) n).longValue() < (sign > 0 ? 1 : 0)) {
            throw Failure.bad("coin must be a positive whole number");
        }
        long amount = ((Number) n).longValue();
        long balance = balance(p);
        if (sign < 0 && balance < amount) {
            throw Failure.forbidden("not enough coins");
        }
        p.put("coin", balance + sign * amount);
        Store.touch(p);
        return Reply.ok(Json.obj("coin", p.get("coin")));
    }

    Reply logout(Request r) {
        if (r.token != null) {
            store.passportTokens.remove(r.token);
        }
        return Reply.ok(Json.obj());
    }

    /** passport/appUser/link|unlinkInBackground with the app user's token. */
    Reply linkAppUser(boolean link, Request r) {
        if (r.userId == null) {
            throw Failure.needSession();
        }
        Map<String, Object> user = store.get(Store.USER, r.userId);
        if (link) {
            user.put("passport", passportLogin(r.object()).get("objectId"));
        } else {
            user.remove("passport");
        }
        Store.touch(user);
        return Reply.ok(Json.obj());
    }
}
