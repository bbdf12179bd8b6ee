// Part of the stand-in for the hosted back end (not the real service): config, params, functions, e-mail, payments,
// receipts, analytics, ads and trackings.
package standin;

import standin.Wire.Failure;
import standin.Wire.Reply;
import standin.Wire.Request;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/** PROTOCOL.md 2.8 to 2.14. Only used under the server lock, except {@link #call}. */
final class ServiceApi {
    private final Store store;
    private final String appId;
    final Map<String, Object> config = new LinkedHashMap<String, Object>();
    final Set<String> paidReceipts = new HashSet<String>();
    private final Set<String> paymentUuids = new HashSet<String>();
    private final Set<String> trackingUuids = new HashSet<String>();

    ServiceApi(Store store, String appId) {
        this.store = store;
        this.appId = appId;
    }

    /** GET configs[?keys=k1,k2] */
    Reply configs(Request r) {
        List<Object> out = new ArrayList<Object>();
        String keys = r.query.get("keys");
        if (keys == null) {
            for (Map.Entry<String, Object> e : config.entrySet()) {
                out.add(Json.obj("name", e.getKey(), "defaultValue", Json.copy(e.getValue())));
            }
        } else {
            for (String k : keys.split(",")) {
                String name = Wire.decode(k);
                if (config.containsKey(name)) {
                    out.add(Json.obj("name", name, "defaultValue", Json.copy(config.get(name))));
                }
            }
        }
        return Reply.ok(out);
    }

    /** GET cparams?version=&locale= */
    Reply params(Request r) {
        String version = r.q("version");
        String locale = r.q("locale");
        List<Object> out = new ArrayList<Object>();
        for (Map<String, Object> row : store.all("_Parameter")) {
            Object v = row.get("version");
            Object l = row.get("locale");
            if ((v == null || version == null || version.equals(Json.text(v)))
                    && (l == null || locale == null || locale.equalsIgnoreCase(Json.text(l)))) {
                Map<String, Object> p = new LinkedHashMap<String, Object>(row);
                p.remove("ACL");
                out.add(p);
            }
        }
        return Reply.ok(Json.obj("results", out));
    }

    /** POST functions/<name>; runs outside the server lock. */
    static Reply call(Function<Map<String, Object>, Object> fn, String name, Map<String, Object> params) {
        if (fn == null) {
            throw new Failure(400, 141, "function " + name + " is not registered");
        }
        try {
            return Reply.ok(Json.obj("result", fn.apply(params)));
        } catch (RuntimeException | AssertionError e) {
            throw new Failure(400, 141, e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    /** POST emails: records a template mail. */
    Reply email(Request r) {
        Map<String, Object> body = r.object();
        if (!appId.equals(body.get("appId"))) {
            throw Failure.bad("appId does not match");
        }
        Json.string(body, "templateName");
        Object provider = body.get("provider");
        Object to = provider instanceof Map ? ((Map<?, ?>) provider).get("to") : null;
        if (!(to instanceof List) || ((List<?>) to).isEmpty()) {
            throw Failure.bad("missing provider.to");
        }
        Map<String, Object> rec = Json.copyMap(body);
        rec.put("kind", "template");
        store.record("email", rec);
        return Reply.ok(Json.obj("success", true));
    }

    /** POST payments: a JSON array of records, each kept once per uuid. */
    Reply payments(Request r) {
        List<Object> list = Json.list(r.json(), "body");
        for (Object o : list) {
            Map<String, Object> p = Json.map(o, "payment");
            if (p.get("uuid") == null || paymentUuids.add(Json.text(p.get("uuid")))) {
                store.record("payment", p);
            }
        }
        return Reply.ok(Json.obj());
    }

    /** POST IAP/Verify: paid only when the test marked the receipt's token or receiptId. */
    Reply verify(Request r) {
        Map<String, Object> receipt = Json.map(r.object().get("receipt"), "receipt");
        Object token = receipt.get("token");
        Object id = receipt.get("receiptId");
        boolean paid = (token != null && paidReceipts.contains(Json.text(token)))
                || (id != null && paidReceipts.contains(Json.text(id)));
        return Reply.ok(Json.obj("success", paid));
    }

    /** POST ana/at: records the batch as received. */
    Reply analytics(Request r) {
        store.record("analytics", r.object());
        return Reply.ok(Json.obj());
    }

    /** POST advs: the first _Creative matching type, locale and language. */
    Reply ad(Request r) {
        Map<String, Object> body = r.object();
        for (Map<String, Object> c : store.all("_Creative")) {
            if (same(c, body, "type") && same(c, body, "locale") && same(c, body, "language")) {
                Map<String, Object> adv = Json.copyMap(c);
                adv.remove("ACL");
                clean(adv);
                Object schedule = adv.get("scheduleId");
                adv.put("scheduleId", schedule == null ? adv.get("objectId") : Json.text(schedule));
                return Reply.ok(Json.obj("adv", adv));
            }
        }
        return Reply.ok(Json.obj());
    }

    private static boolean same(Map<String, Object> creative, Map<String, Object> body, String key) {
        Object a = creative.get(key);
        Object b = body.get(key);
        return a == null || b == null || Json.text(a).equalsIgnoreCase(Json.text(b));
    }

    /** Drops JSON nulls and encoded values (__op/__type) from an ad, at every depth. */
    @SuppressWarnings("unchecked")
    private static void clean(Object v) {
        Iterator<Object> i = v instanceof Map ? ((Map<String, Object>) v).values().iterator()
                : v instanceof List ? ((List<Object>) v).iterator() : null;
        while (i != null && i.hasNext()) {
            Object x = i.next();
            if (x == null || (x instanceof Map
                    && (((Map<?, ?>) x).containsKey("__op") || ((Map<?, ?>) x).containsKey("__type")))) {
                i.remove();
            } else {
                clean(x);
            }
        }
    }

    /** POST trackings: kept once per uuid. */
    Reply tracking(Request r) {
        Map<String, Object> body = r.object();
        if (body.get("uuid") == null || trackingUuids.add(Json.text(body.get("uuid")))) {
            store.record("tracking", body);
        }
        return Reply.ok(Json.obj());
    }
}
