// Stand-in for the servers the app calls (BaaS backend, web APIs), used by tests and the start command.
package stubserver;

import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    static final Path DIR = Paths.get("stubs", "server");
    private static final ThreadFactory DAEMONS = r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    };

    private StubServer() {
    }

    /** Starts every listener as daemon threads unless something already listens on the BaaS port. */
    public static synchronized void ensureRunning() {
        Path strings = Paths.get("src", "main", "res", "values", "strings.xml");
        String xml;
        try {
            xml = Files.exists(strings) ? Files.readString(strings) : "";
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        int port = Integer.parseInt(setting(xml, "app_port", "8443"));
        String code = setting(xml, "app_code", "1234567890");
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", port), 1000);
            return;
        } catch (IOException free) {
            // nothing listens yet
        }
        // Threads inherit daemon status from their creator, the servers' dispatchers included.
        FutureTask<Void> start = new FutureTask<>(() -> {
            start(port, code);
            return null;
        });
        DAEMONS.newThread(start).start();
        try {
            start.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException("stub server did not start", e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        ensureRunning();
        System.out.println("stub server running");
        Thread.currentThread().join();
    }

    private static String setting(String xml, String name, String fallback) {
        Matcher m = Pattern.compile("name=\"" + name + "\"[^>]*>\\s*([^<\\s]+)\\s*<").matcher(xml);
        return m.find() ? m.group(1) : fallback;
    }

    private static void start(int port, String code) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = Files.newInputStream(DIR.resolve("server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Sets up the JDK's TLS tables now: once Robolectric puts Conscrypt first, they can't be built.
        ssl.createSSLEngine();
        // The BaaS port binds last: a listener there means all of them run.
        HttpsServer web = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        HttpServer time = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer baas = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        web.setHttpsConfigurator(new HttpsConfigurator(ssl));
        baas.setHttpsConfigurator(new HttpsConfigurator(ssl));
        WebApis webApis = new WebApis();
        listen(web, webApis);
        listen(time, webApis);
        listen(baas, new Baas(code));
    }

    private static void listen(HttpServer server, HttpHandler handler) {
        server.createContext("/", handler);
        server.setExecutor(Executors.newCachedThreadPool(DAEMONS));
        server.start();
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                q.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    static byte[] body(HttpExchange ex) throws IOException {
        return ex.getRequestBody().readAllBytes();
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static void json(HttpExchange ex, int status, JsonElement body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static byte[] file(Path path) throws IOException {
        return Files.exists(path) ? Files.readAllBytes(path) : null;
    }
}
