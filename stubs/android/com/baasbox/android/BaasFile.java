// Stand-in for the BaasBox Android SDK client, talking to the stub server's BaaS API.
package com.baasbox.android;

import android.util.Pair;

import com.baasbox.android.json.JsonObject;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** A stored file: its id, its attached data, and its bytes on upload or download. */
public class BaasFile {
    private final JsonObject attachedData;
    private String id;

    public BaasFile(JsonObject attachedData) {
        this.attachedData = attachedData;
    }

    public String getId() {
        return id;
    }

    public RequestToken upload(BaasACL acl, File file, BaasHandler<BaasFile> handler) {
        return upload(acl, file, null, handler);
    }

    /** The stream is read to its end and closed. */
    public RequestToken upload(BaasACL acl, InputStream stream, BaasHandler<BaasFile> handler) {
        return upload(acl, null, stream, handler);
    }

    private RequestToken upload(BaasACL acl, final File file, final InputStream stream, BaasHandler<BaasFile> handler) {
        final String path = "/file?attachedData=" + BaasBox.encode(attachedData.toString()) + "&acl=" + BaasBox.encode(acl.json());
        return BaasBox.async(() -> {
            byte[] bytes;
            try (InputStream in = file != null ? new FileInputStream(file) : stream) {
                bytes = BaasBox.readAll(in);
            }
            byte[] reply = BaasBox.send("POST", path, true, "application/octet-stream", bytes);
            id = new JSONObject(new String(reply, StandardCharsets.UTF_8)).getString("id");
            return this;
        }, handler);
    }

    public static RequestToken fetch(final String id, BaasHandler<BaasFile> handler) {
        return BaasBox.async(() -> {
            JSONObject details = BaasBox.json("GET", "/file/" + BaasBox.encode(id) + "/details", true, null);
            BaasFile file = new BaasFile(JsonObject.decode(details.optString("attachedData", "{}")));
            file.id = details.getString("id");
            return file;
        }, handler);
    }

    /** Writes the file's bytes to path. */
    public RequestToken download(final String path, BaasHandler<Pair<BaasFile, String>> handler) {
        return BaasBox.async(() -> {
            byte[] bytes = BaasBox.send("GET", "/file/" + BaasBox.encode(id) + "?download=true", true, null, null);
            try (OutputStream out = new FileOutputStream(path)) {
                out.write(bytes);
            }
            return Pair.create(this, path);
        }, handler);
    }
}
