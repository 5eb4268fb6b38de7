// Stand-in for the app's back end (which cannot be had here): one small working server for REST v1/edu/*, the RPC api/index.php, files and the classroom socket.
package stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static stubs.server.StubState.obj;

/**
 * HTTP on 127.0.0.1: routes by path alone, so proxy-style requests ("GET http://tutoring.example:8008/v1/edu/x") and plain
 * paths both work; the app reaches it through http.proxyHost/http.proxyPort (see {@link #pointAppAtIt}).
 * Routes: /v1/** (REST), any path ending in /index.php (RPC), /files/NAME (stored files), /stub/teacher, /stub/course,
 * /stub/sms (control calls), /h5/** and /appview/** (a plain placeholder page).
 * Settings: -Dstubs.data=FILE (seed data; default stubs/server-data.json), -Dstubs.files=DIR (file store; default a temp dir).
 */
public final class StubServer {
    private final StubState st;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Classroom room;
    private final RestApi rest;
    private final RpcApi rpc;
    private final TlsTunnel tls;

    private StubServer(Path data, Path files, int httpPort, int wsPort) throws Exception {
        st = new StubState(data, files);
        room = new Classroom(st, wsPort);
        room.startAndWait();
        rest = new RestApi(st);
        rpc = new RpcApi(st, room);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", this::serve);
        http.setExecutor(pool);
        http.start();
        tls = new TlsTunnel(http.getAddress().getPort());
    }

    public static StubServer start(int httpPort) { return start(httpPort, Integer.getInteger("stubs.wsPort", 0)); }

    /** wsPort 0 = any free port; the older live screens (ui/activity/Chat*.java) connect to ws://&lt;ip&gt;:22777. */
    public static StubServer start(int httpPort, int wsPort) {
        try {
            Path data = Path.of(System.getProperty("stubs.data", "stubs/server-data.json"));
            String filesProp = System.getProperty("stubs.files");
            Path files = filesProp != null ? Path.of(filesProp) : Files.createTempDirectory("stub-files");
            return new StubServer(data, files, httpPort, wsPort);
        } catch (Exception e) {
            throw new IllegalStateException("stub server did not start: " + e, e);
        }
    }

    public int httpPort() { return http.getAddress().getPort(); }
    public int wsPort() { return room.getPort(); }
    public Path filesDir() { return st.filesDir; }
    /** The hosts (host:port) reached through the HTTPS proxy. */
    public Set<String> tlsHosts() { return tls.reached; }

    /** The last SMS code "sent" to a phone (also printed as "[stub sms] PHONE -> CODE"), or null. */
    public String smsCode(String phone) { synchronized (st) { return st.smsCodes.get(phone); } }

    public void stop() {
        http.stop(0);
        tls.stop();
        pool.shutdownNow();
        try { room.stop(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /** Points the app's HTTP and HTTPS at the server: every host the code names goes through it as a proxy. */
    public static void pointAppAtIt(StubServer s) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(s.httpPort()));
        s.tls.pointAppAtIt();
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            Req r = new Req(ex);
            String p = r.path;
            if (p.startsWith("/files/") && (r.method.equals("GET") || r.method.equals("HEAD"))) { file(ex, r, p.substring(7)); return; }
            JsonObject out;
            synchronized (st) {
                if (p.startsWith("/v1/")) out = rest.handle(r);
                else if (p.endsWith("/index.php")) out = rpc.handle(r);
                else if (p.equals("/stub/sms")) out = obj("phone", r.param("phone"), "code", st.smsCodes.get(r.param("phone")));
                else out = null;
            }
            if (p.equals("/stub/teacher")) out = room.teacherSays(r.json.size() > 0 ? r.json : formAsJson(r));
            if (p.equals("/stub/course")) {
                JsonObject c;
                synchronized (st) { c = st.find("courses", "id", r.param("courseId")); }
                out = c == null ? obj("ok", false, "error", "no course") : room.state(c);
            }
            if (out != null) { reply(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8)); return; }
            if (p.startsWith("/h5/") || p.startsWith("/appview/") || p.startsWith("/resource/")) {
                String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>stand-in page</title></head><body><p>" + p + "</p></body></html>";
                reply(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                return;
            }
            reply(ex, 404, "application/json; charset=utf-8", obj("error", "no route " + r.method + " " + p).toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, 500, "application/json; charset=utf-8", obj("error", String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static JsonObject formAsJson(Req r) {
        JsonObject o = new JsonObject();
        r.form.forEach((k, v) -> o.add(k, k.equals("content") && v.trim().startsWith("{") ? JsonParser.parseString(v) : new com.google.gson.JsonPrimitive(v)));
        r.query.forEach((k, v) -> { if (!o.has(k)) o.addProperty(k, v); });
        return o;
    }

    private void file(HttpExchange ex, Req r, String name) throws IOException {
        Path f = st.filesDir.resolve(name).normalize();
        if (!f.startsWith(st.filesDir) || !Files.isRegularFile(f)) {
            reply(ex, 404, "text/plain", ("no file " + name).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg"
                : name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".pdf") ? "application/pdf"
                : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
        byte[] b = Files.readAllBytes(f);
        if (r.method.equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.getResponseHeaders().set("Content-Length", String.valueOf(b.length));
            ex.sendResponseHeaders(200, -1);
            ex.close();
            return;
        }
        reply(ex, 200, type, b);
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    /** java stubs.server.StubServer [httpPort=18080] [wsPort=0] */
    public static void main(String[] args) {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        int wsPort = args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("stubs.wsPort", 0);
        StubServer s = start(httpPort, wsPort);
        System.out.println("stub server: http 127.0.0.1:" + s.httpPort() + " (use as http proxy), ws 127.0.0.1:" + s.wsPort() + ", files " + s.filesDir());
        System.out.flush();
    }
}
