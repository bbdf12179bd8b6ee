// Part of the stand-in for the hosted back end (not the real service): public files and per-user private file trees.
package standin;

import standin.Wire.Failure;
import standin.Wire.Reply;
import standin.Wire.Request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** PROTOCOL.md 2.5 and 2.6. Only used under the server lock. */
final class FileApi {
    private static final String OCTETS = "application/octet-stream";

    private static final class Node {
        boolean dir;
        byte[] data = new byte[0];
        String type = "";
        String hash = "";
        String createdAt = Store.now();
        String updatedAt = createdAt;
        boolean shared;

        Node copy() {
            Node n = new Node();
            n.dir = dir;
            n.data = data;
            n.type = type;
            n.hash = hash;
            return n;
        }
    }

    private final Map<String, byte[]> publicData = new HashMap<String, byte[]>();
    private final Map<String, String> publicTypes = new HashMap<String, String>();
    /** user id → absolute path → node; "/" is always there. */
    private final Map<String, TreeMap<String, Node>> trees = new HashMap<String, TreeMap<String, Node>>();

    // ---- public files ----

    private static String joined(Request r) {
        StringBuilder b = new StringBuilder();
        for (int i = 1; i < r.seg.size(); i++) {
            b.append(i > 1 ? "/" : "").append(r.seg.get(i));
        }
        return b.toString();
    }

    Reply upload(Request r) {
        String name = joined(r);
        name = Store.randomHex() + "-" + (name.isEmpty() ? "file" : name).replace('/', '_');
        publicData.put(name, r.body);
        publicTypes.put(name, r.contentType == null || r.contentType.isEmpty() ? OCTETS : r.contentType);
        String url = "http://" + r.host + "/2.0/files/" + Wire.encode(name, "");
        return Reply.created(Json.obj("name", name, "url", url));
    }

    Reply download(Request r) {
        String name = joined(r);
        if (!publicData.containsKey(name)) {
            throw Failure.notFound("file");
        }
        return Reply.bytes(publicData.get(name), publicTypes.get(name));
    }

    // ---- private files ----

    /** Routes privateFiles/... on the raw path. */
    Reply privateFiles(Request r) {
        String rest = r.path.substring("privateFiles".length());
        rest = rest.startsWith("/") ? rest.substring(1) : rest;
        if (rest.startsWith("fileop/") || rest.equals("fileop")) {
            String p = norm(after(rest, "fileop"));
            if (r.is("PUT")) {
                return put(p, r);
            } else if (r.is("GET")) {
                return get(p, r);
            } else if (r.is("DELETE")) {
                TreeMap<String, Node> t = tree(r);
                existing(t, p);
                remove(t, p);
                return Reply.ok(Json.obj());
            }
        } else if (rest.startsWith("createFolder/") || rest.equals("createFolder")) {
            if (r.is("POST")) {
                return createFolder(norm(after(rest, "createFolder")), r);
            }
        } else if (rest.startsWith("metaData/") || rest.equals("metaData")) {
            if (r.is("GET")) {
                return metaData(norm(after(rest, "metaData")), r);
            }
        } else if (rest.startsWith("share/") || rest.equals("share")) {
            if (r.is("POST")) {
                String p = norm(after(rest, "share"));
                existing(tree(r), p).shared = true;
                String url = "http://" + r.host + "/2.0/privateFiles/fileop/" + Wire.encode(p, "");
                return Reply.ok(Json.obj("url", url, "visibility", "public"));
            }
        } else if (rest.equals("move") || rest.equals("copy")) {
            if (r.is("POST")) {
                return transfer(rest.equals("move"), r);
            }
        } else if (rest.equals("batchdel")) {
            if (r.is("POST")) {
                return batchDelete(r);
            }
        } else if (rest.equals("statistics")) {
            if (r.is("POST")) {
                long files = 0;
                long bytes = 0;
                for (Node n : tree(r).values()) {
                    if (!n.dir) {
                        files++;
                        bytes += n.data.length;
                    }
                }
                return Reply.ok(Json.obj("fileCount", files, "totalBytes", bytes));
            }
        } else {
            throw Failure.noRoute();
        }
        throw Failure.noMethod();
    }

    private static String after(String rest, String prefix) {
        return rest.length() > prefix.length() ? Wire.decode(rest.substring(prefix.length() + 1)) : "";
    }

    /** One leading '/', no doubled or trailing '/'. */
    private static String norm(String path) {
        StringBuilder b = new StringBuilder();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                b.append('/').append(part);
            }
        }
        return b.length() == 0 ? "/" : b.toString();
    }

    private static String parent(String p) {
        int i = p.lastIndexOf('/');
        return i <= 0 ? "/" : p.substring(0, i);
    }

    private TreeMap<String, Node> tree(Request r) {
        if (r.userId == null) {
            throw Failure.needSession();
        }
        TreeMap<String, Node> t = trees.get(r.userId);
        if (t == null) {
            t = new TreeMap<String, Node>();
            Node root = new Node();
            root.dir = true;
            t.put("/", root);
            trees.put(r.userId, t);
        }
        return t;
    }

    private static Node existing(TreeMap<String, Node> t, String p) {
        Node n = t.get(p);
        if (n == null) {
            throw Failure.notFound("file");
        }
        return n;
    }

    /** Paths of p and everything below it. */
    private static List<String> subtree(TreeMap<String, Node> t, String p) {
        List<String> out = new ArrayList<String>();
        if (p.equals("/")) {
            out.addAll(t.keySet());
            return out;
        }
        for (String k : t.tailMap(p, true).keySet()) {
            if (k.equals(p) || k.startsWith(p + "/")) {
                out.add(k);
            } else if (!k.startsWith(p)) {
                break;
            }
        }
        return out;
    }

    private static void remove(TreeMap<String, Node> t, String p) {
        if (p.equals("/")) {
            throw Failure.bad("the root folder cannot be removed");
        }
        for (String k : subtree(t, p)) {
            t.remove(k);
        }
    }

    /** Checks that no ancestor of p is a file, then creates the missing ones as folders. */
    private static void makeParents(TreeMap<String, Node> t, String p) {
        List<String> missing = new ArrayList<String>();
        for (String a = parent(p); ; a = parent(a)) {
            Node n = t.get(a);
            if (n != null && !n.dir) {
                throw Failure.bad("a parent of " + p + " is a file");
            }
            if (n == null) {
                missing.add(a);
            }
            if (a.equals("/")) {
                break;
            }
        }
        for (String a : missing) {
            Node n = new Node();
            n.dir = true;
            t.put(a, n);
        }
    }

    private static Map<String, Object> meta(String path, Node n) {
        return Json.obj("path", path, "is_dir", n.dir, "bytes", (long) n.data.length,
                "size", String.valueOf(n.data.length), "hash", n.hash, "Content-Type", n.type,
                "createdAt", n.createdAt, "updatedAt", n.updatedAt);
    }

    private Reply put(String p, Request r) {
        TreeMap<String, Node> t = tree(r);
        if (p.equals("/")) {
            throw Failure.bad("missing file path");
        }
        Node old = t.get(p);
        if (old != null && (old.dir || !"true".equalsIgnoreCase(r.q("overwrite")))) {
            throw Failure.duplicate(p + " exists");
        }
        makeParents(t, p);
        Node n = new Node();
        if (old != null) {
            n.createdAt = old.createdAt;
            n.shared = old.shared;
        }
        n.data = r.body;
        n.type = r.contentType == null || r.contentType.isEmpty() ? OCTETS : r.contentType;
        String hash = r.q("hash");
        n.hash = hash == null ? "" : hash;
        t.put(p, n);
        return Reply.ok(meta(p, n));
    }

    private Reply get(String p, Request r) {
        Node n = existing(tree(r), p);
        if (n.dir) {
            throw Failure.bad(p + " is a folder");
        }
        return Reply.bytes(n.data, n.type.isEmpty() ? OCTETS : n.type);
    }

    private Reply createFolder(String p, Request r) {
        TreeMap<String, Node> t = tree(r);
        Node old = t.get(p);
        if (old != null) {
            if (!old.dir) {
                throw Failure.duplicate(p + " is a file");
            }
            return Reply.ok(meta(p, old));
        }
        makeParents(t, p);
        Node n = new Node();
        n.dir = true;
        t.put(p, n);
        return Reply.created(meta(p, n));
    }

    private Reply metaData(String p, Request r) {
        TreeMap<String, Node> t = tree(r);
        Node n = existing(t, p);
        Map<String, Object> m = meta(p, n);
        m.put("isShared", n.shared);
        if (n.dir && "true".equalsIgnoreCase(r.q("list"))) {
            List<Object> contents = new ArrayList<Object>();
            String prefix = p.equals("/") ? "/" : p + "/";
            for (String k : subtree(t, p)) {
                if (k.startsWith(prefix) && k.length() > prefix.length() && k.indexOf('/', prefix.length()) < 0) {
                    contents.add(meta(Wire.encode(k, "/"), t.get(k)));
                }
            }
            m.put("contents", contents);
        }
        return Reply.ok(m);
    }

    private Reply transfer(boolean move, Request r) {
        TreeMap<String, Node> t = tree(r);
        String fromQ = r.q("from_path");
        String toQ = r.q("to_path");
        if (fromQ == null || toQ == null) {
            throw Failure.bad("missing from_path or to_path");
        }
        String from = norm(fromQ);
        String to = norm(toQ);
        existing(t, from);
        if (from.equals("/") || to.equals("/") || to.startsWith(from + "/")) {
            throw Failure.bad("cannot " + (move ? "move" : "copy") + " " + from + " to " + to);
        }
        if (from.equals(to)) {
            return Reply.ok(meta(to, t.get(to)));
        }
        if (t.containsKey(to)) {
            if (!"true".equalsIgnoreCase(r.q("overwrite"))) {
                throw Failure.duplicate(to + " exists");
            }
        }
        makeParents(t, to);
        if (t.containsKey(to)) {
            remove(t, to);
        }
        Map<String, Node> moved = new TreeMap<String, Node>();
        for (String k : subtree(t, from)) {
            Node n = t.get(k);
            moved.put(to + k.substring(from.length()), move ? n : n.copy());
        }
        if (move) {
            remove(t, from);
        }
        t.putAll(moved);
        return Reply.ok(meta(to, t.get(to)));
    }

    private Reply batchDelete(Request r) {
        TreeMap<String, Node> t = tree(r);
        List<Object> paths = Json.list(r.object().get("paths"), "paths");
        boolean all = true;
        List<Object> deleted = new ArrayList<Object>();
        for (Object o : paths) {
            String p = norm(String.valueOf(o));
            if (o != null && !p.equals("/") && t.containsKey(p)) {
                remove(t, p);
                deleted.add(p);
            } else {
                all = false;
            }
        }
        return Reply.ok(Json.obj("is_all_deleted", all, "deleted_paths", deleted));
    }
}
