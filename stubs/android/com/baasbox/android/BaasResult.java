// Stand-in for the BaasBox Android SDK client, talking to the stub server's BaaS API.
package com.baasbox.android;

public final class BaasResult<T> {
    private final T value;
    private final BaasException error;

    private BaasResult(T value, BaasException error) {
        this.value = value;
        this.error = error;
    }

    static <T> BaasResult<T> success(T value) {
        return new BaasResult<>(value, null);
    }

    static <T> BaasResult<T> failure(BaasException error) {
        return new BaasResult<>(null, error);
    }

    public boolean isSuccess() {
        return error == null;
    }

    public boolean isFailed() {
        return error != null;
    }

    public T get() throws BaasException {
        if (error != null) throw error;
        return value;
    }

    public T value() {
        return value;
    }

    public BaasException error() {
        return error;
    }
}
