// Stand-in for the BaaS backend (users, follows, documents, files, assets, push), used by tests and the start command.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Serves the BaasBox REST calls from in-memory maps under one lock, so users, sessions, documents,
 * files and queued pushes are lost when the server stops, unlike BaasBox, which keeps them in its
 * database; each request must carry the app code as a header or query parameter, and errors come
 * back as JSON with a message.
 */
final class Baas implements HttpHandler {

    /** The user himself sees all four, another session the last two, nobody else the last one. */
    private static final String[] SCOPES = {"visibleByTheUser", "visibleByFriends",
            "visibleByRegisteredUsers", "visibleByAnonymousUsers"};

    private static final class Status extends RuntimeException {
        final int code;

        Status(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final class User {
        final String name;
        String password;
        final JsonObject data = new JsonObject();
        final Set<String> following = new LinkedHashSet<>();

        User(String name, String password) {
            this.name = name;
            this.password = password;
        }
    }

    private record Doc(String owner, JsonObject data) {
    }

    private record StoredFile(String owner, String type, byte[] bytes, JsonObject attachedData, Set<String> readers) {
    }

    private final String appCode;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> socialUsers = new HashMap<>();
    private final Map<String, Doc> documents = new HashMap<>();
    private final Map<String, StoredFile> files = new HashMap<>();
    private final Map<String, String> devices = new LinkedHashMap<>();
    private final Map<String, JsonArray> pending = new HashMap<>();

    Baas(String appCode) {
        this.appCode = appCode;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = StubServer.query(ex);
            if (!appCode.equals(param(ex, q, "X-BAASBOX-APPCODE"))) {
                throw new Status(401, "wrong app code");
            }
            synchronized (this) {
                route(ex, q, ex.getRequestMethod() + " " + ex.getRequestURI().getPath().replaceAll("^/+|/+$", ""));
            }
        } catch (Status s) {
            error(ex, s.code, s.getMessage());
        } catch (RuntimeException e) {
            error(ex, 400, e.toString());
        }
    }

    private void route(HttpExchange ex, Map<String, String> q, String key) throws IOException {
        String[] p = key.substring(key.indexOf(' ') + 1).split("/");
        if (key.equals("POST user")) {
            JsonObject b = body(ex);
            String name = text(b, "username");
            String password = text(b, "password");
            if (name == null || name.isEmpty() || password == null || password.isEmpty()) {
                throw new Status(400, "username and password needed");
            }
            if (users.containsKey(name)) {
                throw new Status(409, "user " + name + " exists");
            }
            StubServer.json(ex, 201, login(create(name, password, b)));
        } else if (key.equals("POST login")) {
            JsonObject b = body(ex);
            User u = users.get(text(b, "username"));
            if (u == null || u.password == null || !u.password.equals(text(b, "password"))) {
                throw new Status(401, "wrong user name or password");
            }
            StubServer.json(ex, 200, login(u));
        } else if (key.matches("POST social/[^/]+")) {
            String token = text(body(ex), "token");
            if (token == null || token.isEmpty()) {
                throw new Status(400, "token needed");
            }
            // Any non-empty token is accepted without checking it with the provider, unlike
            // BaasBox; each new provider and token pair makes a fresh user with no password, so a
            // changed token gives a different account.
            String name = socialUsers.computeIfAbsent(p[1] + " " + token,
                    k -> create(p[1] + "_" + UUID.randomUUID(), null, new JsonObject()).name);
            StubServer.json(ex, 200, login(users.get(name)));
        } else if (key.equals("POST logout")) {
            session(ex, q, true);
            sessions.remove(param(ex, q, "X-BB-SESSION"));
            StubServer.json(ex, 200, new JsonObject());
        } else if (key.equals("GET me")) {
            String me = session(ex, q, true);
            StubServer.json(ex, 200, view(users.get(me), me));
        } else if (key.equals("PUT me")) {
            String me = session(ex, q, true);
            setScopes(users.get(me).data, body(ex));
            StubServer.json(ex, 200, view(users.get(me), me));
        } else if (key.equals("PUT me/password")) {
            String me = session(ex, q, true);
            String password = text(body(ex), "password");
            if (password == null || password.isEmpty()) {
                throw new Status(400, "password needed");
            }
            users.get(me).password = password;
            StubServer.json(ex, 200, new JsonObject());
        } else if (key.matches("GET user/[^/]+")) {
            StubServer.json(ex, 200, view(user(p[1]), session(ex, q, false)));
        } else if (key.equals("POST users/query")) {
            String me = session(ex, q, false);
            JsonObject b = body(ex);
            JsonElement params = b.get("params");
            Predicate<JsonObject> where = Query.where(text(b, "where"),
                    params == null || params.isJsonNull() ? null : params.getAsJsonArray());
            List<JsonObject> found = users.values().stream().map(u -> view(u, me)).filter(where)
                    .collect(Collectors.toCollection(ArrayList::new));
            Comparator<JsonObject> order = Query.order(text(b, "orderBy"));
            if (order != null) {
                found.sort(order);
            }
            int skip = Math.min(number(b, "skip", 0), found.size());
            int limit = number(b, "limit", -1);
            StubServer.json(ex, 200, users(found.subList(skip, limit < 0 ? found.size() : Math.min(found.size(), skip + limit))));
        } else if (key.matches("(POST|DELETE) follow/[^/]+")) {
            String me = session(ex, q, true);
            User target = user(p[1]);
            if (ex.getRequestMethod().equals("POST")) {
                users.get(me).following.add(target.name);
            } else {
                users.get(me).following.remove(target.name);
            }
            StubServer.json(ex, 200, view(target, me));
        } else if (key.matches("GET following/[^/]+")) {
            String me = session(ex, q, false);
            StubServer.json(ex, 200, users(user(p[1]).following.stream().map(n -> view(users.get(n), me))
                    .collect(Collectors.toList())));
        } else if (key.matches("GET followers/[^/]+")) {
            String me = session(ex, q, false);
            String name = user(p[1]).name;
            StubServer.json(ex, 200, users(users.values().stream().filter(u -> u.following.contains(name))
                    .map(u -> view(u, me)).collect(Collectors.toList())));
        } else if (key.matches("POST document/[^/]+|PUT document/[^/]+/[^/]+")) {
            String me = session(ex, q, true);
            String id = p.length == 3 ? p[2] : UUID.randomUUID().toString();
            Doc old = documents.get(p[1] + "/" + id);
            if (old != null && !old.owner.equals(me)) {
                throw new Status(403, "not your document");
            }
            JsonElement data = body(ex).get("data");
            if (data == null || !data.isJsonObject()) {
                throw new Status(400, "data needed");
            }
            documents.put(p[1] + "/" + id, new Doc(me, data.getAsJsonObject()));
            StubServer.json(ex, old == null ? 201 : 200, document(id, data));
        } else if (key.matches("GET document/[^/]+/[^/]+")) {
            String me = session(ex, q, true);
            Doc doc = documents.get(p[1] + "/" + p[2]);
            if (doc == null) {
                throw new Status(404, "no document " + p[2]);
            }
            // Only the owner may read a document here, whereas BaasBox can also grant reads to
            // other users or roles.
            if (!doc.owner.equals(me)) {
                throw new Status(403, "not your document");
            }
            StubServer.json(ex, 200, document(p[2], doc.data));
        } else if (key.equals("POST file")) {
            String me = session(ex, q, true);
            JsonObject attached = q.containsKey("attachedData")
                    ? JsonParser.parseString(q.get("attachedData")).getAsJsonObject() : new JsonObject();
            // acl {"read":{"roles":[...]}}
            JsonObject read = q.containsKey("acl")
                    ? JsonParser.parseString(q.get("acl")).getAsJsonObject().getAsJsonObject("read") : null;
            Set<String> readers = new HashSet<>();
            if (read != null && read.has("roles")) {
                read.getAsJsonArray("roles").forEach(r -> readers.add(r.getAsString()));
            }
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            String id = UUID.randomUUID().toString();
            files.put(id, new StoredFile(me, type == null ? "application/octet-stream" : type, StubServer.body(ex),
                    attached, readers));
            StubServer.json(ex, 201, details(id, attached));
        } else if (key.matches("GET file/[^/]+(/details)?")) {
            String me = session(ex, q, false);
            StoredFile f = files.get(p[1]);
            if (f == null) {
                throw new Status(404, "no file " + p[1]);
            }
            if (!f.owner.equals(me) && !f.readers.contains("anonymous") && !(me != null && f.readers.contains("registered"))) {
                throw new Status(me == null ? 401 : 403, "no read access to " + p[1]);
            }
            if (p.length == 3) {
                StubServer.json(ex, 200, details(p[1], f.attachedData));
            } else {
                StubServer.send(ex, 200, f.type, f.bytes);
            }
        } else if (key.matches("GET asset/[\\w-]+")) {
            byte[] asset = StubServer.file(StubServer.DIR.resolve("data/assets/" + p[1] + ".json"));
            if (asset == null) {
                throw new Status(404, "no asset " + p[1]);
            }
            StubServer.send(ex, 200, "application/json; charset=utf-8", asset);
        } else if (key.matches("PUT push/enable/[^/]+")) {
            devices.put(p[2], session(ex, q, true));
            StubServer.json(ex, 200, new JsonObject());
        } else if (key.equals("POST push/message")) {
            session(ex, q, true);
            JsonObject b = body(ex);
            Set<String> to = new HashSet<>();
            b.getAsJsonArray("to").forEach(n -> to.add(user(n.getAsString()).name));
            JsonObject custom = new JsonObject();
            custom.add("custom", b.has("extra") ? b.get("extra") : new JsonObject());
            JsonObject bundle = new JsonObject();
            bundle.addProperty("message", text(b, "text"));
            bundle.addProperty("custom", custom.toString());
            // Nothing is sent to devices, as BaasBox does through its push providers; instead each
            // token registered by a listed user gets the bundle queued until a GET push/pending
            // call takes and clears it.
            devices.forEach((token, name) -> {
                if (to.contains(name)) {
                    pending.computeIfAbsent(token, t -> new JsonArray()).add(bundle);
                }
            });
            StubServer.json(ex, 200, new JsonObject());
        } else if (key.matches("GET push/pending/[^/]+")) {
            JsonArray messages = pending.remove(p[2]);
            JsonObject out = new JsonObject();
            out.add("messages", messages == null ? new JsonArray() : messages);
            StubServer.json(ex, 200, out);
        } else {
            throw new Status(404, "no such resource: " + key);
        }
    }

    private User create(String name, String password, JsonObject scopes) {
        User u = new User(name, password);
        JsonObject user = new JsonObject();
        user.addProperty("name", name);
        user.addProperty("status", "ACTIVE");
        u.data.add("user", user);
        for (String scope : SCOPES) {
            u.data.add(scope, new JsonObject());
        }
        setScopes(u.data, scopes);
        u.data.addProperty("_creation_date", System.currentTimeMillis());
        users.put(name, u);
        return u;
    }

    private static void setScopes(JsonObject data, JsonObject scopes) {
        for (String scope : SCOPES) {
            if (scopes.has(scope)) {
                data.add(scope, scopes.getAsJsonObject(scope));
            }
        }
    }

    private JsonObject login(User u) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, u.name);
        JsonObject out = new JsonObject();
        out.add("user", view(u, u.name));
        out.addProperty("token", token);
        return out;
    }

    private static JsonObject view(User u, String caller) {
        JsonObject v = new JsonObject();
        v.add("user", u.data.get("user"));
        // Friends get nothing extra: visibleByFriends is shown only to the user himself, whereas
        // BaasBox also shows it to the user's friends.
        for (int i = u.name.equals(caller) ? 0 : caller != null ? 2 : 3; i < SCOPES.length; i++) {
            v.add(SCOPES[i], u.data.get(SCOPES[i]));
        }
        v.add("_creation_date", u.data.get("_creation_date"));
        return v;
    }

    private User user(String name) {
        User u = users.get(name);
        if (u == null) {
            throw new Status(404, "no user " + name);
        }
        return u;
    }

    /** The session's user name; 401 for an unknown session, or a missing one where needed. */
    private String session(HttpExchange ex, Map<String, String> q, boolean needed) {
        String token = param(ex, q, "X-BB-SESSION");
        if (token == null && !needed) {
            return null;
        }
        String name = token == null ? null : sessions.get(token);
        if (name == null) {
            throw new Status(401, token == null ? "session needed" : "unknown session");
        }
        return name;
    }

    private static String param(HttpExchange ex, Map<String, String> q, String name) {
        String header = ex.getRequestHeaders().getFirst(name);
        return header != null ? header : q.get(name);
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        String s = new String(StubServer.body(ex), StandardCharsets.UTF_8);
        return s.isBlank() ? new JsonObject() : JsonParser.parseString(s).getAsJsonObject();
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int number(JsonObject o, String key, int fallback) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? fallback : e.getAsInt();
    }

    private static JsonObject users(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        list.forEach(a::add);
        JsonObject out = new JsonObject();
        out.add("users", a);
        return out;
    }

    private static JsonObject document(String id, JsonElement data) {
        JsonObject out = new JsonObject();
        out.addProperty("id", id);
        out.add("data", data);
        return out;
    }

    private static JsonObject details(String id, JsonObject attachedData) {
        JsonObject out = new JsonObject();
        out.addProperty("id", id);
        out.add("attachedData", attachedData);
        return out;
    }

    private static void error(HttpExchange ex, int code, String message) throws IOException {
        JsonObject out = new JsonObject();
        out.addProperty("message", message);
        StubServer.json(ex, code, out);
    }
}
