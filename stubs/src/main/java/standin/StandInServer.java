// Part of the stand-in for the hosted back end (not the real service): the server, its test controls and the router.
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import standin.Wire.Failure;
import standin.Wire.Reply;
import standin.Wire.Request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

/**
 * In-memory stand-in for the hosted back end, on 127.0.0.1, speaking the wire protocol of PROTOCOL.md.
 * All state is guarded by this object's lock; cloud functions run outside it.
 */
public final class StandInServer {
    private final String appId;
    private final String clientKey;
    private final String masterKey;
    private final Store store = new Store();
    private final ObjectApi objects = new ObjectApi(store);
    private final UserApi users = new UserApi(store, objects);
    private final FileApi files = new FileApi();
    private final ServiceApi services;
    private final Map<String, Function<Map<String, Object>, Object>> functions =
            new HashMap<String, Function<Map<String, Object>, Object>>();
    private HttpServer http;
    private ExecutorService pool;
    private int port;

    public StandInServer(String appId, String clientKey, String masterKey) {
        this.appId = appId;
        this.clientKey = clientKey;
        this.masterKey = masterKey;
        this.services = new ServiceApi(store, appId);
    }

    // ---- controls (PROTOCOL.md 4) ----

    /** Listens on 127.0.0.1:port (0 = any free port) and returns the port. */
    public synchronized int start(int port) {
        if (http != null) {
            throw new IllegalStateException("already started");
        }
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        this.port = http.getAddress().getPort();
        return this.port;
    }

    public void stop() {
        HttpServer h;
        ExecutorService p;
        synchronized (this) {
            h = http;
            p = pool;
            http = null;
            pool = null;
        }
        if (h != null) {
            h.stop(0);
        }
        if (p != null) {
            p.shutdownNow();
        }
    }

    public synchronized void registerFunction(String name, Function<Map<String, Object>, Object> fn) {
        functions.put(name, fn);
    }

    public synchronized void markReceiptPaid(String tokenOrReceiptId) {
        services.paidReceipts.add(tokenOrReceiptId);
    }

    /** A cloud config entry, value already in the wire encoding; null removes it. */
    public synchronized void setConfig(String name, Object value) {
        if (value == null) {
            services.config.remove(name);
        } else {
            services.config.put(name, Json.copy(value));
        }
    }

    /** Stores an object as a create would (id, dates), without ACL check; returns its objectId. */
    public synchronized String putObject(String className, Map<String, Object> fields) {
        Map<String, Object> rec = new LinkedHashMap<String, Object>();
        Store.applyOps(rec, Json.copyMap(fields));
        return (String) store.insert(className, rec).get("objectId");
    }

    /** Recorded "push", "email", "analytics", "payment" or "tracking" entries, in order. */
    public synchronized List<Map<String, Object>> recorded(String kind) {
        return store.recorded(kind);
    }

    public static void main(String[] args) throws InterruptedException {
        if (args.length != 4) {
            System.err.println("usage: StandInServer <port> <appId> <clientKey> <masterKey>");
            System.exit(2);
        }
        int port = new StandInServer(args[1], args[2], args[3]).start(Integer.parseInt(args[0]));
        System.out.println("StandInServer listening on http://127.0.0.1:" + port + "/2.0");
        new CountDownLatch(1).await();
    }

    // ---- HTTP (PROTOCOL.md 1.2, 1.3) ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            Reply reply;
            try {
                reply = respond(ex, readAll(ex.getRequestBody()));
            } catch (Failure f) {
                reply = Reply.error(f);
            } catch (RuntimeException e) {
                reply = Reply.error(Failure.bad("bad request: " + e));
            }
            byte[] bytes = reply.body();
            Headers h = ex.getResponseHeaders();
            h.set("Content-Type", reply.type());
            h.set("Cache-Control", "no-cache");
            if (reply.status == 204 || bytes.length == 0) {
                ex.sendResponseHeaders(reply.status, -1); // -1 also gives "Content-length: 0" for a non-204 empty body
            } else {
                ex.sendResponseHeaders(reply.status, bytes.length);
                OutputStream out = ex.getResponseBody();
                out.write(bytes);
                out.flush();
            }
        } finally {
            ex.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private Reply respond(HttpExchange ex, byte[] body) {
        String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        String rawPath = ex.getRequestURI().getRawPath();
        Headers in = ex.getRequestHeaders();
        if (!(method.equals("GET") && rawPath.startsWith("/2.0/files/"))) {
            checkSignature(in.getFirst("X-LAS-AppId"), in.getFirst("X-LAS-Request-Sign"));
        }
        if (!rawPath.startsWith("/2.0/")) {
            throw Failure.noRoute();
        }
        String host = in.getFirst("Host");
        Request r = new Request(method, rawPath.substring(5), ex.getRequestURI().getRawQuery(), body,
                in.getFirst("Content-Type"), in.getFirst("X-LAS-Session-Token"), in.getFirst("X-LAS-MasterKey"),
                host == null || host.isEmpty() ? "127.0.0.1:" + port : host);
        if (r.seg(0).equals("functions") && r.seg.size() == 2) {
            need(r, "POST");
            Function<Map<String, Object>, Object> fn;
            synchronized (this) {
                fn = functions.get(r.seg(1));
            }
            return ServiceApi.call(fn, r.seg(1), r.object()); // the function runs outside the lock
        }
        synchronized (this) {
            return dispatch(r).frozen();
        }
    }

    private void checkSignature(String app, String sign) {
        int comma = sign == null ? -1 : sign.lastIndexOf(',');
        if (!appId.equals(app) || comma < 0
                || !Wire.md5(sign.substring(comma + 1) + clientKey).equalsIgnoreCase(sign.substring(0, comma))) {
            throw new Failure(401, 401, "unauthorized");
        }
    }

    // ---- router (PROTOCOL.md 2) ----

    private static void need(Request r, String method) {
        if (!r.is(method)) {
            throw Failure.noMethod();
        }
    }

    private Reply dispatch(Request r) {
        r.master = masterKey.equals(r.masterKey);
        String uid = r.token == null ? null : store.userTokens.get(r.token);
        r.userId = uid != null && store.get(Store.USER, uid) != null ? uid : null;
        String pid = r.token == null ? null : store.passportTokens.get(r.token);
        r.passportId = pid != null && store.get(Store.PASSPORT, pid) != null ? pid : null;
        int n = r.seg.size();
        String s1 = r.seg(1);
        switch (r.seg(0)) {
            case "classes":
                return classes(r);
            case "batch":
                if (n == 1) {
                    need(r, "POST");
                    return batch(r);
                }
                break;
            case "users":
                return users(r);
            case "login":
                if (n == 1) {
                    need(r, "POST");
                    return users.login(r);
                }
                break;
            case "requestPasswordReset":
            case "requestEmailVerify":
                if (n == 1) {
                    need(r, "POST");
                    return users.mail(r.seg(0).equals("requestPasswordReset") ? "passwordReset" : "emailVerify", r);
                }
                break;
            case "passport":
                return passport(r);
            case "roles":
                if (n == 1) {
                    if (r.is("POST")) {
                        return objects.createRole(r);
                    }
                    need(r, "GET");
                    return Reply.ok(Json.obj("results", objects.results(Store.ROLE, r)));
                } else if (n == 2) {
                    need(r, "GET");
                    return objects.fetch(Store.ROLE, s1, r);
                }
                break;
            case "files":
                if (n >= 2) {
                    if (r.is("POST")) {
                        return files.upload(r);
                    }
                    need(r, "GET");
                    return files.download(r);
                }
                break;
            case "privateFiles":
                return files.privateFiles(r);
            case "installations":
                if (n == 1) {
                    if (r.is("POST")) {
                        return objects.createInstallation(r);
                    }
                    need(r, "GET");
                    return objects.findInstallation(r);
                } else if (n == 2) {
                    if (r.is("PUT")) {
                        return objects.update(Store.INSTALLATION, s1, r);
                    }
                    need(r, "GET");
                    return objects.fetch(Store.INSTALLATION, s1, r);
                }
                break;
            case "push":
                if (n == 2 && s1.equals("msg")) {
                    need(r, "POST");
                    return objects.push(r);
                }
                break;
            case "configs":
                if (n == 1) {
                    need(r, "GET");
                    return services.configs(r);
                }
                break;
            case "cparams":
                if (n == 1) {
                    need(r, "GET");
                    return services.params(r);
                }
                break;
            case "emails":
                if (n == 1) {
                    need(r, "POST");
                    return services.email(r);
                }
                break;
            case "payments":
                if (n == 1) {
                    need(r, "POST");
                    return services.payments(r);
                }
                break;
            case "IAP":
                if (n == 2 && s1.equals("Verify")) {
                    need(r, "POST");
                    return services.verify(r);
                }
                break;
            case "ana":
                if (n == 2 && s1.equals("at")) {
                    need(r, "POST");
                    return services.analytics(r);
                }
                break;
            case "advs":
                if (n == 1) {
                    need(r, "POST");
                    return services.ad(r);
                }
                break;
            case "trackings":
                if (n == 1) {
                    need(r, "POST");
                    return services.tracking(r);
                }
                break;
            default:
                break;
        }
        throw Failure.noRoute();
    }

    /** classes/<C>, classes/<C>/<id>, classes/<C>/query, classes/<C1,C2>/search. */
    private Reply classes(Request r) {
        int n = r.seg.size();
        String c = r.seg(1);
        if (n < 2 || n > 3 || c.isEmpty()) {
            throw Failure.noRoute();
        }
        if (n == 2) {
            need(r, "POST");
            return c.equals(Store.USER) ? users.post(r)
                    : c.equals(Store.PASSPORT) ? users.register(r)
                    : c.equals(Store.INSTALLATION) ? objects.createInstallation(r)
                    : objects.create(c, r);
        }
        String id = r.seg(2);
        if (id.equals("query") || id.equals("search")) {
            need(r, "POST");
            return id.equals("query") ? objects.query(c, r) : objects.search(c, r);
        }
        if (r.is("GET")) {
            return objects.fetch(c, id, r);
        } else if (r.is("PUT")) {
            return c.equals(Store.USER) ? users.save(id, r)
                    : c.equals(Store.PASSPORT) ? users.savePassport(id, r)
                    : objects.update(c, id, r);
        } else if (r.is("DELETE")) {
            return c.equals(Store.USER) ? users.delete(id, r)
                    : c.equals(Store.PASSPORT) ? users.deletePassport(id, r)
                    : objects.delete(c, id, r);
        }
        throw Failure.noMethod();
    }

    private Reply users(Request r) {
        int n = r.seg.size();
        String s1 = r.seg(1);
        if (n == 1) {
            if (r.is("POST")) {
                return users.post(r);
            }
            need(r, "GET");
            return users.list(r);
        }
        if (n != 2) {
            throw Failure.noRoute();
        }
        if (s1.equals("me")) {
            need(r, "GET");
            return users.become(r);
        } else if (s1.equals("checkPassword") || s1.equals("validate")) {
            need(r, "POST");
            return s1.equals("validate") ? users.validate(r) : users.checkPassword(r);
        } else if (r.is("GET")) {
            return objects.fetch(Store.USER, s1, r);
        } else if (r.is("PUT")) {
            return users.save(s1, r);
        } else if (r.is("DELETE")) {
            return users.delete(s1, r);
        }
        throw Failure.noMethod();
    }

    private Reply passport(Request r) {
        int n = r.seg.size();
        String s1 = r.seg(1);
        if (n == 3 && s1.equals("appUser")
                && (r.seg(2).equals("linkInBackground") || r.seg(2).equals("unlinkInBackground"))) {
            need(r, "POST");
            return users.linkAppUser(r.seg(2).equals("linkInBackground"), r);
        }
        if (n != 2) {
            throw Failure.noRoute();
        }
        switch (s1) {
            case "register":
                need(r, "POST");
                return users.register(r);
            case "login":
                need(r, "POST");
                return users.passportLogin(r);
            case "getUserInfo":
                need(r, "GET");
                return users.info(r);
            case "getAppUserInfo":
                need(r, "GET");
                return users.appUserInfo(r);
            case "earnAppCoin":
            case "consumeAppCoin":
                need(r, "POST");
                return users.coins(s1.equals("earnAppCoin") ? 1 : -1, r);
            case "logout":
                need(r, "GET");
                return users.logout(r);
            default:
                need(r, "PUT");
                return users.savePassport(s1, r);
        }
    }

    /** POST batch: each sub-request runs as if sent alone with the outer headers; not atomic. */
    private Reply batch(Request r) {
        List<Object> out = new ArrayList<Object>();
        for (Object o : Json.list(r.object().get("requests"), "requests")) {
            try {
                Map<String, Object> sub = Json.map(o, "request");
                String path = Json.string(sub, "path");
                path = path.startsWith("/") ? path.substring(1) : path;
                path = path.startsWith("2.0/") ? path.substring(4) : path;
                byte[] body = sub.containsKey("body")
                        ? Json.write(sub.get("body")).getBytes(StandardCharsets.UTF_8) : new byte[0];
                Request sr = new Request(Json.string(sub, "method").toUpperCase(Locale.ROOT), path, null, body,
                        "application/json; charset=utf-8", r.token, r.masterKey, r.host);
                Reply reply = dispatch(sr);
                out.add(reply.json != null ? reply.json : Json.obj());
            } catch (Failure f) {
                out.add(Json.obj("error", Json.obj("errorCode", f.code, "errorMessage", f.getMessage())));
            } catch (RuntimeException e) {
                out.add(Json.obj("error", Json.obj("errorCode", 107, "errorMessage", "bad request: " + e)));
            }
        }
        return Reply.ok(out);
    }
}
