/*
 * A small local replacement for the app's backend, which can't be had. It answers the requests the
 * app sends to http://localhost:8089 (res/values/strings.xml: url_af /af, url_mt /mt, url_bus /bus,
 * url_flight /flight, and the feedback URLs /feedback/list, /feedback/register, /feedback/update).
 * All state lives in memory (Store), seeded from stubs/data/*.json; reset() reloads the seed.
 *
 * Wire format (DeflatePostTask): form field "data" = URL-encoded Base64 of zlib-deflated UTF-8 JSON,
 * optional "imgs" = URL-encoded plain JSON (passed to the method as req "imgs"); the reply is Base64
 * of the zlib-compressed JSON answer. The feedback paths take a plain, unencoded form and answer
 * plain JSON. The request's "method" key (for feedback: the path) picks a Method from the registry,
 * filled by the area classes' register(Map) methods. GET /files/NAME serves Store.files.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class BackendServer {
    public static final int PORT = 8089;
    public static final String URL = "http://localhost:" + PORT;
    /** Area classes (package backend) whose static register(Map) adds their methods; missing ones are skipped. */
    static final String[] AREAS = {"AccountMethods", "RechargeMethods", "MoneyMethods", "PaymentMethods",
            "BusMethods", "FlightMethods", "SupportMethods"};
    /** The JDK server is kept in the system properties, so a second class loader (another test
     *  sandbox) takes it over instead of failing to bind the port. */
    private static final String KEY = "backend.httpServer", OWNER = "backend.owner";
    private static BackendServer running;

    public final Map<String, Method> methods = new HashMap<>();
    private final Store store = new Store();
    private HttpServer http;

    public static synchronized BackendServer start() {
        if (running == null) {
            BackendServer s = new BackendServer();
            for (String area : AREAS) {
                try {
                    Class.forName("backend." + area, true, BackendServer.class.getClassLoader())
                            .getMethod("register", Map.class).invoke(null, s.methods);
                } catch (ClassNotFoundException e) {
                    // no such area class: skipped
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot register " + area, e);
                }
            }
            running = s;
        }
        // not serving yet, or a server of another class loader serves the port: (take it over and) serve
        if (System.getProperties().get(OWNER) != running) {
            Object old = System.getProperties().get(KEY);
            try {
                if (old instanceof HttpServer) {
                    running.http = (HttpServer) old;
                    running.http.removeContext("/");
                } else {
                    running.http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
                    running.http.setExecutor(Executors.newCachedThreadPool(r -> {
                        Thread t = new Thread(r, "backend");
                        t.setDaemon(true);
                        return t;
                    }));
                    running.http.start();
                    System.getProperties().put(KEY, running.http);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            running.http.createContext("/", running::handle);
            System.getProperties().put(OWNER, running);
        }
        return running;
    }

    public void stop() {
        synchronized (BackendServer.class) {
            http.stop(0);
            System.getProperties().remove(KEY);
            System.getProperties().remove(OWNER);
            running = null;
        }
    }

    /** Clears all state and reloads the seed data. */
    public void reset() {
        synchronized (store) {
            store.reset();
        }
    }

    public Store store() {
        return store;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Backend replacement running at " + URL + "/ (data: " + running.store.dir.getAbsolutePath() + ")");
        Thread.currentThread().join();
    }

    /** Runs the registered method named by req "method"; unknown methods and failures give ResultStatus 0. */
    public Object call(JSONObject req) {
        String name = req.optString("method");
        Method m = methods.get(name);
        try {
            if (m == null) return Store.reply("ResultStatus", 0, "Message", "Unknown method: " + name);
            synchronized (store) {
                return m.call(req, store);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "{\"ResultStatus\":0,\"Message\":" + JSONObject.quote("Server error: " + e) + "}";
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/files/")) {
                byte[] file;
                synchronized (store) {
                    file = store.files.get(path.substring(7));
                }
                send(ex, file == null ? 404 : 200, file == null ? new byte[0] : file, "application/octet-stream");
                return;
            }
            String text = new String(body, StandardCharsets.UTF_8);
            String feedback = path.equals("/feedback/list") ? "FeedbackList" : path.equals("/feedback/register")
                    ? "FeedbackRegister" : path.equals("/feedback/update") ? "FeedbackUpdate" : null;
            if (feedback != null) {
                JSONObject req = new JSONObject();
                // the app sends these values as they are, not URL-encoded
                for (String pair : text.split("&(?=[A-Za-z_]+=)")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) req.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
                req.put("method", feedback);
                send(ex, 200, String.valueOf(call(req)).getBytes(StandardCharsets.UTF_8), "application/json");
                return;
            }
            if (!path.equals("/af") && !path.equals("/mt") && !path.equals("/bus") && !path.equals("/flight")) {
                send(ex, 404, new byte[0], "text/plain");
                return;
            }
            Map<String, String> form = new HashMap<>();
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            Object answer;
            try {
                JSONObject req = new JSONObject(inflate(Base64.getMimeDecoder().decode(form.getOrDefault("data", ""))));
                if (form.containsKey("imgs")) req.put("imgs", new JSONObject(form.get("imgs")));
                answer = call(req);
            } catch (Exception e) {
                answer = Store.reply("ResultStatus", 0, "Message", "Bad request: " + e);
            }
            byte[] json = String.valueOf(answer).getBytes(StandardCharsets.UTF_8);
            send(ex, 200, Base64.getEncoder().encode(deflate(json)), "text/plain");
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, new byte[0], "text/plain");
        }
    }

    private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static String inflate(byte[] data) throws Exception {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!inflater.finished()) {
            int n = inflater.inflate(buf);
            if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) throw new IOException("truncated data");
            out.write(buf, 0, n);
        }
        inflater.end();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) out.write(buf, 0, deflater.deflate(buf));
        deflater.end();
        return out.toByteArray();
    }
}
