// Stand-in for the BaasBox Android SDK client, talking to the stub server's BaaS API.
package com.baasbox.android;

import com.baasbox.android.json.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Push: binds this device's token to the current user, and sends messages to users. */
public final class BaasCloudMessagingService {
    BaasCloudMessagingService() {
    }

    public RequestToken enable(final String deviceToken, BaasHandler<Void> handler) {
        return BaasBox.async(() -> {
            BaasBox.json("PUT", "/push/enable/" + BaasBox.encode(deviceToken), true, new JSONObject());
            return null;
        }, handler);
    }

    public Message newMessage() {
        return new Message();
    }

    /** Sent as {to:[names], text, profiles:[profile], extra}. */
    public static final class Message {
        private int profile;
        private JsonObject extra = new JsonObject();
        private String text;
        private final List<String> to = new ArrayList<>();

        private Message() {
        }

        public Message profiles(int profile) {
            this.profile = profile;
            return this;
        }

        public Message extra(JsonObject extra) {
            this.extra = extra;
            return this;
        }

        public Message text(String text) {
            this.text = text;
            return this;
        }

        public Message to(BaasUser... users) {
            for (BaasUser user : users) to.add(user.getName());
            return this;
        }

        public RequestToken send(BaasHandler<Void> handler) {
            final String extraJson = extra.toString();
            return BaasBox.async(() -> {
                BaasBox.json("POST", "/push/message", true, new JSONObject().put("to", new JSONArray(to))
                        .put("text", text).put("profiles", new JSONArray().put(profile))
                        .put("extra", new JSONObject(extraJson)));
                return null;
            }, handler);
        }
    }
}
