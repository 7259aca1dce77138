// Stand-in for the BaasBox Android SDK client, talking to the stub server's BaaS API.
package com.baasbox.android;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Sent as {"read":{"roles":[...]}}. */
public class BaasACL {
    private final Map<String, Object> grants;

    private BaasACL(Map<String, Object> grants) {
        this.grants = grants;
    }

    public static Builder builder() {
        return new Builder();
    }

    String json() {
        return new JSONObject(grants).toString();
    }

    public static class Builder {
        private final Map<String, Object> grants = new HashMap<>();

        public Builder roles(Grant grant, String... roles) {
            grants.put(grant.name().toLowerCase(Locale.ROOT), Collections.singletonMap("roles", Arrays.asList(roles)));
            return this;
        }

        public BaasACL build() {
            return new BaasACL(grants);
        }
    }
}
