// Stand-in for the BaasBox Android SDK client, talking to the stub server's BaaS API.
package com.baasbox.android;

public class BaasException extends Exception {
    BaasException(String message) {
        super(message);
    }

    BaasException(Throwable cause) {
        super(cause);
    }
}
