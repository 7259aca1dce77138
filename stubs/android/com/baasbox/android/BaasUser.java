// Stand-in for the BaasBox Android SDK client, talking to the stub server's BaaS API.
package com.baasbox.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.baasbox.android.json.JsonObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

/**
 * A user as the server stores it: {"user":{"name",...}, and the four scopes}. The logged-in user
 * (token and stored user) is kept in this client's own preferences file.
 */
public class BaasUser implements Parcelable {
    public enum Scope {
        PRIVATE("visibleByTheUser"), FRIEND("visibleByFriends"),
        REGISTERED("visibleByRegisteredUsers"), PUBLIC("visibleByAnonymousUsers");

        final String field;

        Scope(String field) {
            this.field = field;
        }
    }

    private static BaasUser sCurrent;

    private final String name;
    private String password;
    private String token;
    private final EnumMap<Scope, JsonObject> scopes = new EnumMap<>(Scope.class);

    private BaasUser(String name) {
        this.name = name;
        for (Scope s : Scope.values()) scopes.put(s, new JsonObject());
    }

    public static BaasUser withUserName(String name) {
        return new BaasUser(name);
    }

    public BaasUser setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getName() {
        return name;
    }

    public String getToken() {
        return token;
    }

    /** The live scope: changes go to the server on save(). */
    public JsonObject getScope(Scope scope) {
        return scopes.get(scope);
    }

    public static synchronized BaasUser current() {
        SharedPreferences prefs = prefs();
        if (sCurrent == null && prefs.contains("token")) {
            try {
                sCurrent = from(new JSONObject(prefs.getString("user", null)));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            sCurrent.token = prefs.getString("token", null);
        }
        return sCurrent;
    }

    public RequestToken signup(BaasHandler<BaasUser> handler) {
        final String body = scopesJson();
        return BaasBox.async(() -> keep(BaasBox.json("POST", "/user", false,
                new JSONObject(body).put("username", name).put("password", password)), false), handler);
    }

    public RequestToken login(BaasHandler<BaasUser> handler) {
        return BaasBox.async(() -> keep(BaasBox.json("POST", "/login", false,
                new JSONObject().put("username", name).put("password", password)), false), handler);
    }

    public static RequestToken signupWithProvider(final String provider, final String token, final String secret,
                                                  BaasHandler<BaasUser> handler) {
        return BaasBox.async(() -> keep(BaasBox.json("POST", "/social/" + BaasBox.encode(provider), false,
                new JSONObject().put("token", token).put("secret", secret)), true), handler);
    }

    /** Logs out on the server; the saved session is forgotten whatever the answer. */
    public RequestToken logout(BaasHandler<Void> handler) {
        final String session = token;
        return BaasBox.async(() -> {
            try {
                BaasBox.json("POST", "/logout", true, new JSONObject());
            } finally {
                forget(session);
            }
            return null;
        }, handler);
    }

    /** Saves the scopes as they are now (PUT /me). */
    public RequestToken save(BaasHandler<BaasUser> handler) {
        final String body = scopesJson();
        return BaasBox.async(() -> {
            JSONObject saved = BaasBox.json("PUT", "/me", true, new JSONObject(body));
            synchronized (BaasUser.class) {
                if (this == sCurrent) prefs().edit().putString("user", saved.toString()).commit();
            }
            return this;
        }, handler);
    }

    /** @throws IllegalStateException for a user signed in through a provider, who has no password */
    public RequestToken changePassword(final String password, BaasHandler<Void> handler) {
        if (prefs().getBoolean("social", false)) throw new IllegalStateException("Signed in through a provider");
        return BaasBox.async(() -> {
            BaasBox.json("PUT", "/me/password", true, new JSONObject().put("password", password));
            return null;
        }, handler);
    }

    public static RequestToken fetch(final String name, BaasHandler<BaasUser> handler) {
        return BaasBox.async(() -> from(BaasBox.json("GET", "/user/" + BaasBox.encode(name), true, null)), handler);
    }

    public static RequestToken fetchAll(final BaasQuery.Criteria filter, BaasHandler<List<BaasUser>> handler) {
        return BaasBox.async(() -> list(BaasBox.json("POST", "/users/query", true, filter.json())), handler);
    }

    public RequestToken following(BaasHandler<List<BaasUser>> handler) {
        return BaasBox.async(() -> list(BaasBox.json("GET", "/following/" + BaasBox.encode(name), true, null)), handler);
    }

    public RequestToken followers(BaasHandler<List<BaasUser>> handler) {
        return BaasBox.async(() -> list(BaasBox.json("GET", "/followers/" + BaasBox.encode(name), true, null)), handler);
    }

    /** The current user follows this one. */
    public RequestToken follow(BaasHandler<BaasUser> handler) {
        return BaasBox.async(() -> {
            BaasBox.json("POST", "/follow/" + BaasBox.encode(name), true, new JSONObject());
            return this;
        }, handler);
    }

    public RequestToken unfollow(BaasHandler<BaasUser> handler) {
        return BaasBox.async(() -> {
            BaasBox.json("DELETE", "/follow/" + BaasBox.encode(name), true, null);
            return this;
        }, handler);
    }

    static synchronized void reset() {
        sCurrent = null;
    }

    static String sessionToken() {
        BaasUser user = current();
        return user == null ? null : user.token;
    }

    /** Forgets the saved session if it is still the given one. */
    static synchronized void forget(String session) {
        BaasUser user = current();
        if (user != null && user.token.equals(session)) {
            sCurrent = null;
            prefs().edit().clear().commit();
        }
    }

    /** Reads {user, token}: that user becomes the current one and is saved. */
    private static BaasUser keep(JSONObject reply, boolean social) throws JSONException {
        JSONObject stored = reply.getJSONObject("user");
        BaasUser user = from(stored);
        user.token = reply.getString("token");
        synchronized (BaasUser.class) {
            sCurrent = user;
            prefs().edit().putString("token", user.token).putString("user", stored.toString())
                    .putBoolean("social", social).commit();
        }
        return user;
    }

    private static BaasUser from(JSONObject stored) throws JSONException {
        BaasUser user = new BaasUser(stored.getJSONObject("user").getString("name"));
        for (Scope s : Scope.values()) {
            JSONObject scope = stored.optJSONObject(s.field);
            if (scope != null) user.scopes.put(s, JsonObject.decode(scope.toString()));
        }
        return user;
    }

    private static List<BaasUser> list(JSONObject reply) throws JSONException {
        JSONArray users = reply.getJSONArray("users");
        List<BaasUser> list = new ArrayList<>();
        for (int i = 0; i < users.length(); i++) list.add(from(users.getJSONObject(i)));
        return list;
    }

    /** The four scopes as JSON text, taken on the calling thread. */
    private String scopesJson() {
        StringBuilder sb = new StringBuilder("{");
        for (Scope s : Scope.values()) {
            if (sb.length() > 1) sb.append(',');
            sb.append(JSONObject.quote(s.field)).append(':').append(scopes.get(s));
        }
        return sb.append('}').toString();
    }

    private static SharedPreferences prefs() {
        return BaasBox.get().context.getSharedPreferences("baasbox_session", Context.MODE_PRIVATE);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BaasUser && name.equals(((BaasUser) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        for (Scope s : Scope.values()) dest.writeString(scopes.get(s).toString());
    }

    public static final Creator<BaasUser> CREATOR = new Creator<BaasUser>() {
        @Override
        public BaasUser createFromParcel(Parcel in) {
            BaasUser user = new BaasUser(in.readString());
            for (Scope s : Scope.values()) user.scopes.put(s, JsonObject.decode(in.readString()));
            return user;
        }

        @Override
        public BaasUser[] newArray(int size) {
            return new BaasUser[size];
        }
    };
}
