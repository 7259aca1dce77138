// Stand-in for the BaasBox Android SDK client's JSON object (talking to the stub server): a thin wrapper over org.json.
package com.baasbox.android.json;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObject {
    final JSONObject json;

    public JsonObject() {
        this(new JSONObject());
    }

    private JsonObject(JSONObject json) {
        this.json = json;
    }

    /** @throws IllegalArgumentException when the text is not a JSON object */
    public static JsonObject decode(String text) {
        try {
            return new JsonObject(new JSONObject(text));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public JsonObject put(String key, String value) {
        return set(key, value);
    }

    public JsonObject put(String key, long value) {
        return set(key, value);
    }

    public JsonObject put(String key, double value) {
        return set(key, value);
    }

    public JsonObject put(String key, boolean value) {
        return set(key, value);
    }

    public JsonObject put(String key, JsonObject value) {
        return set(key, value.json);
    }

    public JsonObject put(String key, JsonArray value) {
        return set(key, value.json);
    }

    /** The nested object itself (changes show in this one), or null. */
    public JsonObject getObject(String key) {
        JSONObject value = json.optJSONObject(key);
        return value == null ? null : new JsonObject(value);
    }

    @Override
    public String toString() {
        return json.toString();
    }

    private JsonObject set(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
