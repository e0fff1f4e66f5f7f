// Stand-in for the school's server (it cannot be had here): a small HTTP server on 127.0.0.1 for the tests and the start command.
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Answers each request path from a file of the data folder: "/api/base/data" is answered from "api/base/data.json".
 * A file holds one reply (a JSON object) or several: {"replies":[{"when":{"pwd":"x"},"reply":{...}}, {"reply":{...}}]},
 * the first whose "when" fields all equal the request's fields is sent; a reply's "http" field, taken out of it, is sent as
 * the HTTP status instead of 200 (a declined payment). A path with no file gets {"code":200}; any other
 * file of the folder is sent as it is (images). Every request is appended to "requests.log" in the folder as
 * "METHOD path field=value&...". The folder is the system property "calberio.backend.data" when it is set (read on each
 * request, so that tests can switch it), else the one given to the constructor; the property may name several folders
 * separated by File.pathSeparator, searched in order for each file (the log goes to the first).
 */
public class BackendStub {
    private final HttpServer server;
    private final File data;

    public BackendStub(File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    public BackendStub start() {
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Starts one server for this JVM (unless one runs) and points the app's setting "calberio.baseUrl" at it. */
    public static synchronized void startOnce(File... data) throws IOException {
        StringBuilder path = new StringBuilder();
        for (File f : data) path.append(path.length() > 0 ? File.pathSeparator : "").append(f.getAbsolutePath());
        System.setProperty("calberio.backend.data", path.toString());
        if (System.getProperty("calberio.baseUrl") == null) {
            System.setProperty("calberio.baseUrl", new BackendStub(data[0]).start().baseUrl());
        }
    }

    private File[] folders() {
        String p = System.getProperty("calberio.backend.data");
        if (p == null) return new File[]{data};
        String[] parts = p.split(File.pathSeparator);
        File[] out = new File[parts.length];
        for (int i = 0; i < parts.length; i++) out[i] = new File(parts[i]);
        return out;
    }

    private File find(File[] dirs, String rel) {
        for (File dir : dirs) {
            File f = new File(dir, rel);
            if (f.isFile()) return f;
        }
        return new File(dirs[0], rel);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> fields = parse(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type == null || type.startsWith("application/x-www-form-urlencoded")) fields.putAll(parse(body));
            File[] dirs = folders();
            StringBuilder log = new StringBuilder(ex.getRequestMethod()).append(' ').append(path).append(' ');
            fields.forEach((k, v) -> log.append(k).append('=').append(v.length() > 200 ? v.substring(0, 200) + "..." : v).append('&'));
            synchronized (BackendStub.class) {
                Files.writeString(new File(dirs[0], "requests.log").toPath(), log.append('\n').toString(), StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            String rel = path.replaceAll("^/+", "");
            File json = find(dirs, rel + ".json");
            File plain = find(dirs, rel);
            if (!rel.isEmpty() && plain.isFile() && !json.isFile()) {
                send(ex, 200, Files.readAllBytes(plain.toPath()), Files.probeContentType(plain.toPath()));
            } else {
                JSONObject reply = json.isFile() ? choose(new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8), fields)
                        : new JSONObject().put("code", 200);
                int status = reply.optInt("http", 200);
                reply.remove("http");
                send(ex, status, reply.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
            }
        } catch (Exception e) {
            send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    static JSONObject choose(String text, Map<String, String> fields) throws org.json.JSONException {
        JSONObject file = new JSONObject(text);
        JSONArray replies = file.optJSONArray("replies");
        if (replies == null) return file;
        for (int i = 0; i < replies.length(); i++) {
            JSONObject entry = replies.getJSONObject(i);
            JSONObject when = entry.optJSONObject("when");
            boolean match = true;
            if (when != null) {
                for (java.util.Iterator<String> it = when.keys(); it.hasNext(); ) {
                    String k = it.next();
                    match &= when.get(k).toString().equals(fields.get(k));
                }
            }
            if (match) return entry.getJSONObject("reply");
        }
        return new JSONObject().put("code", 200);
    }

    static Map<String, String> parse(String query) {
        Map<String, String> out = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) return out;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
