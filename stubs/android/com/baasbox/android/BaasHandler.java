// Stand-in for the BaasBox Android SDK client, talking to the stub server's BaaS API.
package com.baasbox.android;

/** Receives a request's result on the main looper. */
public interface BaasHandler<T> {
    void handle(BaasResult<T> result);
}
