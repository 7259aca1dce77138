// Stand-in for the BaasBox Android SDK client, talking to the stub server's BaaS API.
package com.baasbox.android;

import com.baasbox.android.json.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

/** A document of a collection: {id, data}. */
public class BaasDocument {
    private final String collection;
    private String id;
    private JsonObject data = new JsonObject();

    public BaasDocument(String collection) {
        this.collection = collection;
    }

    public static BaasDocument create(String collection, String id) {
        BaasDocument doc = new BaasDocument(collection);
        doc.id = id;
        return doc;
    }

    public BaasDocument put(String key, JsonObject value) {
        data.put(key, value);
        return this;
    }

    public JsonObject getObject(String key) {
        return data.getObject(key);
    }

    public String getId() {
        return id;
    }

    /** Creates the document, or replaces it when it has an id (the server keeps no versions). */
    public RequestToken save(SaveMode mode, BaasHandler<BaasDocument> handler) {
        final String method = id == null ? "POST" : "PUT";
        final String path = "/document/" + BaasBox.encode(collection) + (id == null ? "" : "/" + BaasBox.encode(id));
        final String body = "{\"data\":" + data + "}";
        return BaasBox.async(() -> read(BaasBox.json(method, path, true, new JSONObject(body))), handler);
    }

    public static RequestToken fetch(final String collection, final String id, BaasHandler<BaasDocument> handler) {
        return BaasBox.async(() -> create(collection, id).read(BaasBox.json("GET",
                "/document/" + BaasBox.encode(collection) + "/" + BaasBox.encode(id), true, null)), handler);
    }

    private BaasDocument read(JSONObject reply) throws JSONException {
        id = reply.getString("id");
        data = JsonObject.decode(reply.getJSONObject("data").toString());
        return this;
    }
}
