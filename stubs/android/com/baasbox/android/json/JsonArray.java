// Stand-in for the BaasBox Android SDK client's JSON array (talking to the stub server): a thin wrapper over org.json.
package com.baasbox.android.json;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonArray {
    final JSONArray json;

    private JsonArray(JSONArray json) {
        this.json = json;
    }

    /** Texts, numbers, booleans, JsonObjects and JsonArrays. */
    public static JsonArray of(Object... values) {
        JSONArray array = new JSONArray();
        for (Object v : values) {
            array.put(v instanceof JsonObject ? ((JsonObject) v).json : v instanceof JsonArray ? ((JsonArray) v).json : v);
        }
        return new JsonArray(array);
    }

    /** @throws IllegalArgumentException when the text is not a JSON array */
    public static JsonArray decode(String text) {
        try {
            return new JsonArray(new JSONArray(text));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
