// Part of the stand-in for the hosted back end (not the real service): objects, queries, search, roles, installations, push.
package standin;

import standin.Wire.Failure;
import standin.Wire.Reply;
import standin.Wire.Request;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** PROTOCOL.md 2.1, 2.2, roles of 2.4, installations and push of 2.7. */
final class ObjectApi {
    private final Store store;

    ObjectApi(Store store) {
        this.store = store;
    }

    // ---- one object ----

    Reply create(String className, Request r) {
        Map<String, Object> fields = new LinkedHashMap<String, Object>();
        Map<String, Object> ops = Store.applyOps(fields, r.object());
        Map<String, Object> rec = store.insert(className, fields);
        Map<String, Object> reply = Json.obj("objectId", rec.get("objectId"), "createdAt", rec.get("createdAt"));
        reply.putAll(ops);
        return Reply.created(reply);
    }

    /** The record if it exists and the caller may read it, else 404/101. */
    Map<String, Object> readable(String className, String id, Request r) {
        Map<String, Object> rec = store.get(className, id);
        if (rec == null || !store.canRead(rec, r)) {
            throw Failure.notFound("object");
        }
        return rec;
    }

    Map<String, Object> writable(String className, String id, Request r) {
        Map<String, Object> rec = readable(className, id, r);
        if (!store.canWrite(rec, r)) {
            throw Failure.forbidden("no write access");
        }
        return rec;
    }

    Reply update(String className, String id, Request r) {
        Map<String, Object> body = r.object();
        Map<String, Object> rec = writable(className, id, r);
        Map<String, Object> ops = Store.applyOps(rec, body);
        Store.touch(rec);
        Map<String, Object> reply = Json.obj("updatedAt", rec.get("updatedAt"));
        reply.putAll(ops);
        return Reply.ok(reply);
    }

    Reply fetch(String className, String id, Request r) {
        return Reply.ok(Store.view(className, readable(className, id, r), r.userId));
    }

    Reply delete(String className, String id, Request r) {
        writable(className, id, r);
        store.table(className).remove(id);
        return Reply.ok(Json.obj());
    }

    // ---- queries ----

    List<Map<String, Object>> find(String className, Map<String, Object> where, Request r) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> rec : store.all(className)) {
            if (store.canRead(rec, r) && Store.matches(rec, where)) {
                out.add(Store.view(className, rec, r.userId));
            }
        }
        return out;
    }

    Reply query(String className, Request r) {
        Map<String, Object> body = r.object();
        List<Map<String, Object>> found = find(className, Store.where(body.get("where")), r);
        int n = found.size();
        Object limit = body.get("limit");
        if (limit instanceof Number && ((Number) limit).intValue() >= 0 && ((Number) limit).intValue() < n) {
            found = found.subList(0, ((Number) limit).intValue());
        }
        Map<String, Object> reply = Json.obj("results", found);
        Object count = body.get("count");
        if (Boolean.TRUE.equals(count) || (count instanceof Number && ((Number) count).intValue() != 0)) {
            reply.put("count", n);
        }
        return Reply.ok(reply);
    }

    List<Map<String, Object>> results(String className, Request r) {
        return find(className, new LinkedHashMap<String, Object>(), r);
    }

    /** Search (chosen): match_all or query_string over the named classes. */
    Reply search(String classNames, Request r) {
        Map<String, Object> body = r.object();
        Object query = body.get("query");
        String q = null;
        List<String> fields = new ArrayList<String>();
        if (query != null) {
            Map<String, Object> qm = Json.map(query, "query");
            if (qm.size() == 1 && qm.containsKey("query_string")) {
                Map<String, Object> qs = Json.map(qm.get("query_string"), "query_string");
                if (!(qs.get("query") instanceof String)) {
                    throw Failure.bad("missing query_string.query");
                }
                q = (String) qs.get("query");
                if (qs.get("fields") instanceof List && !((List<?>) qs.get("fields")).isEmpty()) {
                    for (Object f : (List<?>) qs.get("fields")) {
                        fields.add(String.valueOf(f));
                    }
                } else if (qs.get("default_field") instanceof String) {
                    fields.add((String) qs.get("default_field"));
                }
            } else if (!(qm.size() == 1 && qm.get("match_all") instanceof Map)) {
                throw Failure.bad("unsupported search query");
            }
        }
        List<Map<String, Object>> hits = new ArrayList<Map<String, Object>>();
        for (String className : classNames.split(",")) {
            for (Map<String, Object> doc : results(className.trim(), r)) {
                if (q == null || matchesText(doc, q, fields)) {
                    hits.add(Json.obj("doc", doc));
                }
            }
        }
        if (body.get("order") instanceof String) {
            final String[] keys = ((String) body.get("order")).split(",");
            Collections.sort(hits, new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> a, Map<String, Object> b) {
                    return compareDocs(Json.map(a.get("doc"), "doc"), Json.map(b.get("doc"), "doc"), keys);
                }
            });
        }
        int total = hits.size();
        int from = body.get("from") instanceof Number ? Math.max(0, ((Number) body.get("from")).intValue()) : 0;
        int size = body.get("size") instanceof Number ? ((Number) body.get("size")).intValue() : 0;
        hits = hits.subList(Math.min(from, total), size > 0 ? Math.min(total, from + size) : total);
        return Reply.ok(Json.obj("total", total, "hits", new ArrayList<Object>(hits)));
    }

    /**
     * Search order (chosen): by each key in turn, "-" before a key = descending; numbers by value,
     * other values by their text, a missing value first.
     */
    private static int compareDocs(Map<String, Object> a, Map<String, Object> b, String[] keys) {
        for (String key : keys) {
            boolean descending = key.startsWith("-");
            String field = descending ? key.substring(1) : key;
            Object x = a.get(field);
            Object y = b.get(field);
            int c = x == null || y == null ? (x == null ? 0 : 1) - (y == null ? 0 : 1)
                    : x instanceof Number && y instanceof Number ? Json.number(x).compareTo(Json.number(y))
                    : Json.text(x).compareTo(Json.text(y));
            if (c != 0) {
                return descending ? -c : c;
            }
        }
        return 0;
    }

    private static boolean matchesText(Map<String, Object> doc, String q, List<String> fields) {
        for (String term : q.trim().split("\\s+")) {
            if (term.isEmpty() || term.equals("*")) {
                continue;
            }
            String t = term.toLowerCase(Locale.ROOT);
            boolean found = false;
            for (Map.Entry<String, Object> e : doc.entrySet()) {
                Object v = e.getValue();
                boolean searched = fields.isEmpty() ? v instanceof String : fields.contains(e.getKey())
                        && (v instanceof String || v instanceof Number || v instanceof Boolean);
                if (searched && String.valueOf(v).toLowerCase(Locale.ROOT).contains(t)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    // ---- roles ----

    Reply createRole(Request r) {
        Map<String, Object> body = r.object();
        String name = Json.string(body, "name");
        if (store.findBy(Store.ROLE, "name", name) != null) {
            throw Failure.duplicate("role " + name + " exists");
        }
        return create(Store.ROLE, r);
    }

    // ---- installations ----

    /** One record per installationId: an existing one is merged into (200), else a new one (201). */
    Reply createInstallation(Request r) {
        Map<String, Object> body = r.object();
        Map<String, Object> rec = store.findBy(Store.INSTALLATION, "installationId", Json.text(body.get("installationId")));
        if (rec == null) {
            return create(Store.INSTALLATION, r);
        }
        if (!store.canWrite(rec, r)) {
            throw Failure.forbidden("no write access");
        }
        Map<String, Object> ops = Store.applyOps(rec, body);
        Store.touch(rec);
        Map<String, Object> reply = Json.obj("objectId", rec.get("objectId"), "createdAt", rec.get("createdAt"),
                "updatedAt", rec.get("updatedAt"));
        reply.putAll(ops);
        return Reply.ok(reply);
    }

    Reply findInstallation(Request r) {
        String iid = r.q("installationId");
        if (iid == null || iid.isEmpty()) {
            throw Failure.bad("missing installationId");
        }
        for (Map<String, Object> rec : store.all(Store.INSTALLATION)) {
            if (iid.equals(rec.get("installationId")) && store.canRead(rec, r)) {
                return Reply.ok(Store.view(Store.INSTALLATION, rec, r.userId));
            }
        }
        throw Failure.notFound("installation");
    }

    // ---- push ----

    Reply push(Request r) {
        Map<String, Object> body = r.object();
        Map<String, Object> where = Store.where(body.get("where"));
        List<Object> recipients = new ArrayList<Object>();
        for (Map<String, Object> rec : store.all(Store.INSTALLATION)) {
            if (Store.matches(rec, where)) {
                recipients.add(rec.get("objectId"));
            }
        }
        store.record("push", Json.obj("where", body.get("where"), "data", body.get("data"), "recipients", recipients));
        return Reply.ok(Json.obj("recipients", recipients.size()));
    }
}
