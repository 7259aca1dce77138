// Stand-in for the BaasBox Android SDK client, talking to the stub server's BaaS API.
package com.baasbox.android;

/** A running request. Used on the main thread only, where results are delivered. */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class RequestToken {
    private BaasHandler handler;
    private BaasResult result;
    private boolean suspended;

    RequestToken(BaasHandler<?> handler) {
        this.handler = handler;
    }

    void deliver(BaasResult<?> r) {
        if (suspended) result = r;
        else handler.handle(r);
    }

    /** Holds the result instead of handing it to the handler. */
    public void suspend() {
        suspended = true;
    }

    /** Hands the held result, or the one still to come, to this handler. */
    public void resume(BaasHandler<?> handler) {
        this.handler = handler;
        suspended = false;
        if (result != null) {
            final BaasResult r = result;
            result = null;
            BaasBox.post(() -> deliver(r));
        }
    }
}
