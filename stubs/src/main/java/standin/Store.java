// Part of the stand-in for the hosted back end (not the real service): in-memory objects, tokens, ACL, field ops, where.
package standin;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/** State shared by every area. Only used under the server lock. */
final class Store {
    static final String USER = "_User";
    static final String PASSPORT = "_Passport";
    static final String INSTALLATION = "_Installation";
    static final String ROLE = "_Role";
    /** Keys the client never sends and the stand-in ignores in bodies. */
    static final Set<String> RESERVED = new HashSet<String>(
            Arrays.asList("objectId", "createdAt", "updatedAt", "className"));

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final Map<String, Map<String, Map<String, Object>>> classes =
            new HashMap<String, Map<String, Map<String, Object>>>();
    final Map<String, String> userTokens = new HashMap<String, String>();
    final Map<String, String> passportTokens = new HashMap<String, String>();
    private final Map<String, List<Map<String, Object>>> records = new HashMap<String, List<Map<String, Object>>>();

    // ---- ids, dates ----

    static String randomId(int length) {
        StringBuilder b = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            b.append(ALNUM.charAt(RANDOM.nextInt(ALNUM.length())));
        }
        return b.toString();
    }

    static String randomHex() {
        StringBuilder b = new StringBuilder(32);
        for (int i = 0; i < 32; i++) {
            b.append(Character.forDigit(RANDOM.nextInt(16), 16));
        }
        return b.toString();
    }

    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    // ---- objects ----

    /** The records of a class in creation order. */
    Map<String, Map<String, Object>> table(String className) {
        Map<String, Map<String, Object>> t = classes.get(className);
        if (t == null) {
            t = new LinkedHashMap<String, Map<String, Object>>();
            classes.put(className, t);
        }
        return t;
    }

    Collection<Map<String, Object>> all(String className) {
        return new ArrayList<Map<String, Object>>(table(className).values());
    }

    Map<String, Object> get(String className, String id) {
        return table(className).get(id);
    }

    /** Stores fields as a new record with a fresh objectId and dates; returns the record. */
    Map<String, Object> insert(String className, Map<String, Object> fields) {
        Map<String, Map<String, Object>> t = table(className);
        String id;
        do {
            id = randomId(10);
        } while (t.containsKey(id));
        String now = now();
        Map<String, Object> rec = new LinkedHashMap<String, Object>();
        rec.put("objectId", id);
        rec.put("createdAt", now);
        rec.put("updatedAt", now);
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            if (!RESERVED.contains(e.getKey())) {
                rec.put(e.getKey(), e.getValue());
            }
        }
        t.put(id, rec);
        return rec;
    }

    static void touch(Map<String, Object> rec) {
        rec.put("updatedAt", now());
    }

    /** First record of a class whose field equals the value (string compare). */
    Map<String, Object> findBy(String className, String key, String value) {
        if (value == null) {
            return null;
        }
        for (Map<String, Object> rec : table(className).values()) {
            if (value.equals(Json.text(rec.get(key)))) {
                return rec;
            }
        }
        return null;
    }

    /** Full object as sent to a caller: no password; a user's authData only to that user. */
    static Map<String, Object> view(String className, Map<String, Object> rec, String viewerUserId) {
        Map<String, Object> v = new LinkedHashMap<String, Object>(rec);
        if (USER.equals(className) || PASSPORT.equals(className)) {
            v.remove("password");
        }
        if (USER.equals(className) && !String.valueOf(rec.get("objectId")).equals(viewerUserId)) {
            v.remove("authData");
        }
        return v;
    }

    // ---- records of side effects ----

    void record(String kind, Map<String, Object> entry) {
        List<Map<String, Object>> l = records.get(kind);
        if (l == null) {
            l = new ArrayList<Map<String, Object>>();
            records.put(kind, l);
        }
        l.add(entry);
    }

    List<Map<String, Object>> recorded(String kind) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> l = records.get(kind);
        if (l != null) {
            for (Map<String, Object> m : l) {
                out.add(Json.copyMap(m));
            }
        }
        return out;
    }

    // ---- ACL (PROTOCOL.md 1.7) ----

    boolean canRead(Map<String, Object> rec, Wire.Request r) {
        return allowed(rec, r, "read");
    }

    boolean canWrite(Map<String, Object> rec, Wire.Request r) {
        return allowed(rec, r, "write");
    }

    private boolean allowed(Map<String, Object> rec, Wire.Request r, String perm) {
        Object acl = rec.get("ACL");
        if (r.master || !(acl instanceof Map)) {
            return true;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> a = (Map<String, Object>) acl;
        if (grants(a.get("*"), perm) || (r.userId != null && grants(a.get(r.userId), perm))) {
            return true;
        }
        if (r.userId == null) {
            return false;
        }
        for (Map.Entry<String, Object> e : a.entrySet()) {
            if (e.getKey().startsWith("role:") && grants(e.getValue(), perm)
                    && inRole(e.getKey().substring(5), r.userId)) {
                return true;
            }
        }
        return false;
    }

    private static boolean grants(Object entry, String perm) {
        return entry instanceof Map && Boolean.TRUE.equals(((Map<?, ?>) entry).get(perm));
    }

    /**
     * Only users listed directly in a role's users field count here; nested roles, through which
     * the hosted back end extends a role's access to members of roles placed inside it, are not
     * followed.
     */
    private boolean inRole(String name, String userId) {
        for (Map<String, Object> role : table(ROLE).values()) {
            if (name.equals(role.get("name")) && role.get("users") instanceof List) {
                for (Object u : (List<?>) role.get("users")) {
                    Object id = u instanceof Map ? ((Map<?, ?>) u).get("objectId") : u;
                    if (userId.equals(id)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // ---- field operations (PROTOCOL.md 1.8) ----

    /**
     * Applies a save body to a record, skipping reserved keys and {@code skip}. Checks every op before changing
     * anything. Returns the new values of the fields sent as Increment/Add/AddUnique/Remove.
     */
    static Map<String, Object> applyOps(Map<String, Object> rec, Map<String, Object> body, String... skip) {
        Set<String> skipped = new HashSet<String>(RESERVED);
        skipped.addAll(Arrays.asList(skip));
        Map<String, Object> next = new LinkedHashMap<String, Object>();
        Set<String> deleted = new HashSet<String>();
        Map<String, Object> opValues = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> e : body.entrySet()) {
            String key = e.getKey();
            if (skipped.contains(key)) {
                continue;
            }
            Object v = e.getValue();
            if (!(v instanceof Map) || !((Map<?, ?>) v).containsKey("__op")) {
                next.put(key, v);
                continue;
            }
            Map<?, ?> op = (Map<?, ?>) v;
            Object name = op.get("__op");
            Object old = rec.get(key);
            if ("Delete".equals(name)) {
                deleted.add(key);
                continue;
            }
            Object value;
            if ("Increment".equals(name)) {
                Object amount = op.get("amount");
                if (!(amount instanceof Number) || (old != null && !(old instanceof Number))) {
                    throw Wire.Failure.bad("bad Increment on " + key);
                }
                Number a = old == null ? Long.valueOf(0) : (Number) old;
                Number b = (Number) amount;
                value = Json.integral(a) && Json.integral(b) ? (Object) (a.longValue() + b.longValue())
                        : (Object) (a.doubleValue() + b.doubleValue());
            } else if ("Add".equals(name) || "AddUnique".equals(name) || "Remove".equals(name)) {
                if (!(op.get("objects") instanceof List) || (old != null && !(old instanceof List))) {
                    throw Wire.Failure.bad("bad " + name + " on " + key);
                }
                List<?> objects = (List<?>) op.get("objects");
                List<Object> list = old == null ? new ArrayList<Object>() : new ArrayList<Object>((List<?>) old);
                if ("Add".equals(name)) {
                    list.addAll(objects);
                } else if ("AddUnique".equals(name)) {
                    for (Object o : objects) {
                        if (!Json.contains(list, o)) {
                            list.add(o);
                        }
                    }
                } else {
                    List<Object> kept = new ArrayList<Object>();
                    for (Object o : list) {
                        if (!Json.contains(objects, o)) {
                            kept.add(o);
                        }
                    }
                    list = kept;
                }
                value = list;
            } else {
                throw Wire.Failure.bad("unknown __op " + name);
            }
            next.put(key, value);
            opValues.put(key, value);
        }
        for (String key : deleted) {
            rec.remove(key);
        }
        rec.putAll(next);
        return opValues;
    }

    // ---- where (PROTOCOL.md 2.2) ----

    /** A where given as JSON text or object; absent or blank means all. */
    static Map<String, Object> where(Object w) {
        if (w instanceof String) {
            w = Json.parse((String) w);
        }
        if (w == null) {
            return new LinkedHashMap<String, Object>();
        }
        return Json.map(w, "where");
    }

    static boolean matches(Map<String, Object> rec, Map<String, Object> where) {
        for (Map.Entry<String, Object> e : where.entrySet()) {
            String key = e.getKey();
            if (key.startsWith("$")) {
                throw Wire.Failure.bad("unsupported query operator " + key);
            }
            Object cond = e.getValue();
            Object field = rec.get(key);
            boolean topDate = key.equals("createdAt") || key.equals("updatedAt");
            if (cond instanceof Map && hasOperator((Map<?, ?>) cond)) {
                Map<?, ?> ops = (Map<?, ?>) cond;
                // Only a lone $in constraint is matched here; the hosted back end also accepts
                // other constraints such as $ne, $lt, $gt and $exists, alone or combined on one
                // key.
                if (ops.size() != 1 || !(ops.get("$in") instanceof List)) {
                    throw Wire.Failure.bad("unsupported query operator in " + key);
                }
                boolean any = false;
                for (Object v : (List<?>) ops.get("$in")) {
                    if (equalsField(field, topDate ? plainDate(v) : v)) {
                        any = true;
                        break;
                    }
                }
                if (!any) {
                    return false;
                }
            } else if (!equalsField(field, topDate ? plainDate(cond) : cond)) {
                return false;
            }
        }
        return true;
    }

    private static boolean hasOperator(Map<?, ?> m) {
        for (Object k : m.keySet()) {
            if (String.valueOf(k).startsWith("$")) {
                return true;
            }
        }
        return false;
    }

    /** An array field matches if it holds the value (or equals it as a whole). */
    private static boolean equalsField(Object field, Object value) {
        if (field instanceof List && Json.contains((List<?>) field, value)) {
            return true;
        }
        return Json.same(field, value);
    }

    private static Object plainDate(Object v) {
        if (v instanceof Map && "Date".equals(((Map<?, ?>) v).get("__type"))) {
            return ((Map<?, ?>) v).get("iso");
        }
        return v;
    }
}
