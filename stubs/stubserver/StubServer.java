// The project's stand-in backend: answers the Bmob stand-in (stubs/cn/bmob/v3), LeanCloud's
// storage REST calls and static files, from the JSON shipped in stubs/data (in memory only).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * REST design (Bmob stand-in under /1/, LeanCloud under /1.1/, same tables):
 * GET  /1/classes/{Class}?where={json equality}&limit=n         -> {"results":[...]}
 * POST /1/classes/{Class}   body = object                       -> 201 {"objectId","createdAt"}
 * PUT  /1/classes/{Class}/{objectId}   body = fields            -> {"updatedAt"}, or 404 code 101
 * GET  /files/{path}   static file from dataDir/files
 */
public class StubServer {
    public static final int PORT = 18090;

    private final File dataDir;
    private final Map<String, List<JsonObject>> tables = new ConcurrentHashMap<>();
    private HttpServer server;
    private ExecutorService executor;
    private int port;

    public StubServer(File dataDir) {
        this.dataDir = dataDir;
    }

    public StubServer() {
        this(new File("stubs/data"));
    }

    public synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.port = server.getAddress().getPort();
        load();
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return port;
    }

    /** The live working copy of a table; tests may change it. */
    public List<JsonObject> table(String className) {
        return tables.computeIfAbsent(className, k -> new CopyOnWriteArrayList<>());
    }

    private void load() throws IOException {
        tables.clear();
        File[] files = dataDir.listFiles((d, n) -> n.endsWith(".json"));
        if (files == null) {
            return;
        }
        String self = "http://127.0.0.1:" + port;
        for (File f : files) {
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            JsonArray array = JsonParser.parseString(text).getAsJsonArray();
            List<JsonObject> rows = table(f.getName().substring(0, f.getName().length() - 5));
            for (JsonElement e : array) {
                JsonObject o = e.getAsJsonObject();
                for (Map.Entry<String, JsonElement> en : o.entrySet()) {
                    JsonElement v = en.getValue();
                    if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isString()) {
                        en.setValue(new JsonPrimitive(v.getAsString().replace("${server}", self)));
                    }
                }
                if (!o.has("objectId")) {
                    o.addProperty("objectId", newId());
                }
                if (!o.has("createdAt")) {
                    o.addProperty("createdAt", now());
                }
                if (!o.has("updatedAt")) {
                    o.addProperty("updatedAt", o.get("createdAt").getAsString());
                }
                rows.add(o);
            }
        }
    }

    /**
     * No application id or key header is checked, so every request is served. LeanCloud's REST API
     * refuses calls that lack valid X-LC-Id and X-LC-Key headers.
     */
    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            String[] parts = path.split("/");
            // parts: "", "1" or "1.1", "classes", Class[, objectId]
            if (path.startsWith("/files/") && "GET".equals(method)) {
                serveFile(ex, path.substring("/files/".length()));
            } else if (parts.length >= 4 && ("1".equals(parts[1]) || "1.1".equals(parts[1]))
                    && "classes".equals(parts[2])) {
                String cls = parts[3];
                String id = parts.length > 4 ? parts[4] : null;
                if ("GET".equals(method) && id == null) {
                    query(ex, cls);
                } else if ("POST".equals(method) && id == null) {
                    create(ex, cls);
                } else if ("PUT".equals(method) && id != null) {
                    update(ex, cls, id);
                } else {
                    // DELETE ends here with 405, whereas LeanCloud's REST API deletes the object
                    // on DELETE /1.1/classes/{Class}/{objectId}.
                    error(ex, 405, 405, "method not allowed");
                }
            } else {
                error(ex, 404, 404, "not found: " + path);
            }
        } catch (RuntimeException e) {
            error(ex, 400, 107, "bad request: " + e);
        } finally {
            ex.close();
        }
    }

    private void query(HttpExchange ex, String cls) throws IOException {
        Map<String, String> params = params(ex.getRequestURI().getRawQuery());
        JsonObject where = params.containsKey("where") && !params.get("where").isEmpty()
                ? JsonParser.parseString(params.get("where")).getAsJsonObject() : new JsonObject();
        // Only where and limit are read, and limit has no upper cap. Parameters such as order,
        // skip, keys and count are ignored, unlike LeanCloud's REST API, which applies them and
        // caps limit at 1000.
        int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : 100;
        JsonArray results = new JsonArray();
        for (JsonObject o : table(cls)) {
            if (results.size() < limit && matches(o, where)) {
                results.add(o);
            }
        }
        JsonObject body = new JsonObject();
        body.add("results", results);
        send(ex, 200, body.toString());
    }

    // Equality only.
    private static boolean matches(JsonObject o, JsonObject where) {
        // A where value such as {"$gt": 5} is compared literally as a whole JSON value, so it
        // matches only a field that holds that exact object. LeanCloud treats such $ keys as query
        // operators.
        for (Map.Entry<String, JsonElement> en : where.entrySet()) {
            if (!en.getValue().equals(o.get(en.getKey()))) {
                return false;
            }
        }
        return true;
    }

    private void create(HttpExchange ex, String cls) throws IOException {
        JsonObject o = JsonParser.parseString(body(ex)).getAsJsonObject();
        o.remove("objectId");
        String time = now();
        o.addProperty("objectId", newId());
        o.addProperty("createdAt", time);
        o.addProperty("updatedAt", time);
        table(cls).add(o);
        JsonObject res = new JsonObject();
        res.addProperty("objectId", o.get("objectId").getAsString());
        res.addProperty("createdAt", time);
        send(ex, 201, res.toString());
    }

    private void update(HttpExchange ex, String cls, String id) throws IOException {
        JsonObject o = find(cls, id);
        if (o == null) {
            error(ex, 404, 101, "object not found for " + id);
            return;
        }
        JsonObject fields = JsonParser.parseString(body(ex)).getAsJsonObject();
        String time = now();
        synchronized (o) {
            for (Map.Entry<String, JsonElement> en : fields.entrySet()) {
                String k = en.getKey();
                if (!"objectId".equals(k) && !"createdAt".equals(k) && !"updatedAt".equals(k)) {
                    // Values are stored exactly as sent. An operation object like {"__op":
                    // "Increment", "amount": 1} replaces the field here, whereas LeanCloud applies
                    // it to the stored value.
                    o.add(k, en.getValue());
                }
            }
            o.addProperty("updatedAt", time);
        }
        JsonObject res = new JsonObject();
        res.addProperty("updatedAt", time);
        send(ex, 200, res.toString());
    }

    private JsonObject find(String cls, String id) {
        for (JsonObject o : table(cls)) {
            if (o.has("objectId") && id.equals(o.get("objectId").getAsString())) {
                return o;
            }
        }
        return null;
    }

    private void serveFile(HttpExchange ex, String rel) throws IOException {
        File base = new File(dataDir, "files").getCanonicalFile();
        File f = new File(base, URLDecoder.decode(rel, "UTF-8")).getCanonicalFile();
        if (!f.getPath().startsWith(base.getPath() + File.separator) || !f.isFile()) {
            error(ex, 404, 404, "file not found: " + rel);
            return;
        }
        byte[] data = Files.readAllBytes(f.toPath());
        ex.getResponseHeaders().set("Content-Type", contentType(f.getName()));
        ex.sendResponseHeaders(200, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".png")) {
            return "image/png";
        } else if (name.endsWith(".html")) {
            return "text/html; charset=utf-8";
        } else if (name.endsWith(".apk")) {
            return "application/vnd.android.package-archive";
        }
        return "application/octet-stream";
    }

    private static void error(HttpExchange ex, int status, int code, String msg) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("error", msg);
        send(ex, status, o.toString());
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static String body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) != -1) {
            buf.write(b, 0, n);
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> params(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return map;
    }

    private static String newId() {
        // Ids are 10 hex characters, unlike LeanCloud's 24-character object ids.
        return UUID.randomUUID().toString().replace("-", "").substring(0, 10);
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        StubServer s = new StubServer();
        s.start(port);
        System.out.println("StubServer on http://127.0.0.1:" + s.getPort() + " serving " + s.dataDir.getAbsolutePath());
        Thread.currentThread().join();
    }
}
