// Stand-in for the BaasBox Android SDK client, talking to the stub server's BaaS API.
package com.baasbox.android;

/** A 401 on a request that carried the session; the saved session is forgotten. */
public class BaasInvalidSessionException extends BaasException {
    BaasInvalidSessionException(String message) {
        super(message);
    }
}
