// Part of the stand-in for the hosted back end (not the real service): request, reply and error types, URL coding.
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Wire {
    private Wire() {
    }

    /** One call: method, raw path below /2.0/, its decoded segments, raw query values, body and caller. */
    static final class Request {
        final String method;
        final String path;
        final List<String> seg;
        final Map<String, String> query;
        final byte[] body;
        final String contentType;
        final String token;
        final String masterKey;
        final String host;
        // caller, set by the router under the server lock
        boolean master;
        String userId;
        String passportId;

        Request(String method, String path, String rawQuery, byte[] body, String contentType,
                String token, String masterKey, String host) {
            this.method = method;
            this.path = path;
            this.body = body == null ? new byte[0] : body;
            this.contentType = contentType;
            this.token = token == null || token.isEmpty() ? null : token;
            this.masterKey = masterKey;
            this.host = host;
            List<String> s = new ArrayList<String>();
            String[] parts = path.split("/", -1);
            int n = parts.length;
            if (n > 1 && parts[n - 1].isEmpty()) {
                n--;
            }
            for (int i = 0; i < n; i++) {
                s.add(decode(parts[i]));
            }
            this.seg = Collections.unmodifiableList(s);
            Map<String, String> q = new LinkedHashMap<String, String>();
            if (rawQuery != null && !rawQuery.isEmpty()) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    String k = decode(eq < 0 ? pair : pair.substring(0, eq));
                    if (!q.containsKey(k)) {
                        q.put(k, eq < 0 ? "" : pair.substring(eq + 1));
                    }
                }
            }
            this.query = q;
        }

        String seg(int i) {
            return i < seg.size() ? seg.get(i) : "";
        }

        /** Decoded query value, or null. */
        String q(String name) {
            String raw = query.get(name);
            return raw == null ? null : decode(raw);
        }

        Object json() {
            return Json.parse(new String(body, StandardCharsets.UTF_8));
        }

        /** The body as a JSON object; an empty body reads as {}. */
        Map<String, Object> object() {
            Object v = json();
            return v == null ? new LinkedHashMap<String, Object>() : Json.map(v, "body");
        }

        boolean is(String m) {
            return method.equals(m);
        }
    }

    /** A reply: a JSON value, or raw bytes with a content type. */
    static final class Reply {
        final int status;
        final Object json;
        final byte[] raw;
        final String contentType;

        private Reply(int status, Object json, byte[] raw, String contentType) {
            this.status = status;
            this.json = json;
            this.raw = raw;
            this.contentType = contentType;
        }

        static Reply ok(Object json) {
            return new Reply(200, json, null, null);
        }

        static Reply created(Object json) {
            return new Reply(201, json, null, null);
        }

        static Reply bytes(byte[] data, String contentType) {
            return new Reply(200, null, data, contentType);
        }

        static Reply error(Failure f) {
            return new Reply(f.status, Json.obj("errorCode", f.code, "errorMessage", f.getMessage()), null, null);
        }

        /** The same reply with its body already written (taken under the server lock). */
        Reply frozen() {
            return raw != null ? this : new Reply(status, null, body(), type());
        }

        byte[] body() {
            return raw != null ? raw : Json.write(json).getBytes(StandardCharsets.UTF_8);
        }

        String type() {
            return raw != null ? contentType : "application/json; charset=utf-8";
        }
    }

    /** An error reply (PROTOCOL.md 1.4). */
    static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final int code;

        Failure(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }

        static Failure notFound(String what) {
            return new Failure(404, 101, what + " not found");
        }

        static Failure bad(String message) {
            return new Failure(400, 107, message);
        }

        static Failure forbidden(String message) {
            return new Failure(400, 119, message);
        }

        static Failure duplicate(String message) {
            return new Failure(400, 137, message);
        }

        static Failure noRoute() {
            return new Failure(404, 107, "unknown path");
        }

        static Failure noMethod() {
            return new Failure(405, 107, "method not allowed");
        }

        static Failure needSession() {
            return new Failure(400, 209, "invalid session token");
        }
    }

    /** Percent-decoding as UTF-8; '+' stays '+'. */
    static String decode(String s) {
        if (s.indexOf('%') < 0) {
            return s;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
                out.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
                i += 2;
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static int hex(char c) {
        return Character.digit(c, 16);
    }

    /** Percent-encoding like android.net.Uri.encode; chars in {@code allow} are kept. */
    static String encode(String s, String allow) {
        // Unlike android.net.Uri.encode, which returns null for a null string and treats a null
        // allow as allowing no extra characters, this throws NullPointerException for a null s,
        // and for a null allow at the first character that is not a letter, digit or one of
        // -_.!~*'().
        StringBuilder b = new StringBuilder();
        for (byte x : s.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (x & 0xff);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || "-_.!~*'()".indexOf(c) >= 0 || allow.indexOf(c) >= 0) {
                b.append(c);
            } else {
                b.append('%').append(Character.toUpperCase(Character.forDigit((c >> 4) & 15, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
            }
        }
        return b.toString();
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (byte x : d) {
                b.append(String.format("%02x", x & 0xff));
            }
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
