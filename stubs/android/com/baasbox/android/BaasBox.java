// Stand-in for the BaasBox Android SDK client, talking to the stub server's BaaS API.
package com.baasbox.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the configuration; runs the requests one at a time, in the order the app made them,
 * and answers on the main looper.
 */
public class BaasBox {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "baasbox");
        t.setDaemon(true);
        return t;
    });
    private static BaasBox sBox;

    final Context context;
    private final Builder config;
    private final Handler main = new Handler(Looper.getMainLooper());

    private BaasBox(Builder config) {
        this.context = config.context;
        this.config = config;
    }

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    public static BaasCloudMessagingService messagingService() {
        return new BaasCloudMessagingService();
    }

    static BaasBox get() {
        return sBox;
    }

    public static class Config {
        public enum AuthType { SESSION_TOKEN }
    }

    public static class Builder {
        private final Context context;
        private String apiDomain;
        private String appCode;
        private int port;
        private boolean https;
        private int connectTimeout;
        private int readTimeout;

        Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        /** Session tokens are the only authentication here. */
        public Builder setAuthentication(Config.AuthType type) {
            // The type is ignored in this stub and every request carries the session token, unlike
            // the BaasBox SDK, which also offers basic authentication.
            return this;
        }

        public Builder setApiDomain(String apiDomain) {
            this.apiDomain = apiDomain;
            return this;
        }

        public Builder setPort(int port) {
            this.port = port;
            return this;
        }

        public Builder setAppCode(String appCode) {
            this.appCode = appCode;
            return this;
        }

        /** The device token comes from the push client (InstanceID); the sender id is not needed here. */
        public Builder setPushSenderId(String senderId) {
            return this;
        }

        public Builder setUseHttps(boolean https) {
            this.https = https;
            return this;
        }

        public Builder setHttpConnectionTimeout(int millis) {
            this.connectTimeout = millis;
            return this;
        }

        public Builder setHttpSocketTimeout(int millis) {
            this.readTimeout = millis;
            return this;
        }

        public BaasBox init() {
            sBox = new BaasBox(this);
            BaasUser.reset();
            return sBox;
        }
    }

    interface Call<T> {
        T run() throws Exception;
    }

    /**
     * Runs the call after the earlier ones; its result goes to the token (and so to the handler) on the main looper,
     * unless a new init() has replaced the client that sent it.
     */
    static <T> RequestToken async(final Call<T> call, BaasHandler<T> handler) {
        final RequestToken token = new RequestToken(handler);
        final BaasBox box = sBox;
        EXECUTOR.execute(() -> {
            BaasResult<T> result;
            try {
                result = BaasResult.success(call.run());
            } catch (BaasException e) {
                result = BaasResult.failure(e);
            } catch (Exception e) {
                result = BaasResult.failure(new BaasException(e));
            }
            final BaasResult<T> r = result;
            box.main.post(() -> {
                if (box == sBox) token.deliver(r);
            });
        });
        return token;
    }

    static void post(Runnable r) {
        sBox.main.post(r);
    }

    static JSONObject json(String method, String path, boolean withSession, JSONObject body)
            throws BaasException, JSONException {
        byte[] data = send(method, path, withSession, "application/json",
                body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8));
        return data.length == 0 ? new JSONObject() : new JSONObject(new String(data, StandardCharsets.UTF_8));
    }

    /** One request; a 401 on a request that carried the session forgets that session. */
    static byte[] send(String method, String path, boolean withSession, String type, byte[] body)
            throws BaasException {
        Builder c = sBox.config;
        String session = withSession ? BaasUser.sessionToken() : null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL((c.https ? "https://" : "http://") + c.apiDomain + ":" + c.port
                    + path).openConnection();
            conn.setConnectTimeout(c.connectTimeout);
            conn.setReadTimeout(c.readTimeout);
            conn.setRequestMethod(method);
            conn.setRequestProperty("X-BAASBOX-APPCODE", c.appCode);
            if (session != null) conn.setRequestProperty("X-BB-SESSION", session);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", type);
                conn.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = conn.getResponseCode();
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            byte[] data = in == null ? new byte[0] : readAll(in);
            if (code == 401 && session != null) {
                BaasUser.forget(session);
                throw new BaasInvalidSessionException(new String(data, StandardCharsets.UTF_8));
            }
            if (code >= 400) throw new BaasException(code + " " + new String(data, StandardCharsets.UTF_8));
            return data;
        } catch (IOException e) {
            throw new BaasException(e);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Encodes a path segment or query value ('@' of e-mail names stays as it is). */
    static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("%40", "@");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }
}
