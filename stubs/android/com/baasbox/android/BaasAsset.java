// Stand-in for the BaasBox Android SDK client, talking to the stub server's BaaS API.
package com.baasbox.android;

public final class BaasAsset {
    private BaasAsset() {
    }

    /** The asset's bytes; assets are read without a session. */
    public static RequestToken streamAsset(final String name, BaasHandler<byte[]> handler) {
        return BaasBox.async(() -> BaasBox.send("GET", "/asset/" + BaasBox.encode(name), false, null, null), handler);
    }
}
