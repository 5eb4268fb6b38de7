// Stand-in for the app's back end (which cannot be had here): the WebSocket classroom, enterCourse and playback, and the teacher side driven by a control call.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import static stubs.server.StubState.any;
import static stubs.server.StubState.bool;
import static stubs.server.StubState.num;
import static stubs.server.StubState.obj;
import static stubs.server.StubState.str;

/**
 * Client → server: {"method": StudentIn{courseId,secret} | Ping | Record{records} | ChatText{message} | WantMai{want}}.
 * Server → client: {"type": T, "content": {..}}. Traces are newline-separated JSON records, gzip then Base64.
 */
final class Classroom extends WebSocketServer {
    private final StubState st;
    private final Map<String, Live> lives = new HashMap<>();         // course id -> live state
    private final Map<String, String[]> secrets = new HashMap<>();   // secret -> {course id, user id}
    private final CountDownLatch bound = new CountDownLatch(1);

    private static final class Live {
        boolean teacherIn;
        String status = "0";            // "0" not begun, "1" running, "2" over
        long beginAt;
        final List<JsonObject> trace = new ArrayList<>();
        final Map<WebSocket, String> students = new LinkedHashMap<>(); // socket -> user id
        final LinkedHashSet<String> mai = new LinkedHashSet<>();        // students asking for the mic
        String speaker;
        int count() { return new LinkedHashSet<>(students.values()).size(); }
    }

    Classroom(StubState st, int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.st = st;
        setReuseAddr(true);
    }

    void startAndWait() throws InterruptedException {
        start();
        if (!bound.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("classroom socket did not start");
        st.wsBase = "ws://127.0.0.1:" + getPort();
    }

    static long now() { return System.currentTimeMillis() / 1000; }

    private Live live(JsonObject c) {
        return lives.computeIfAbsent(str(c, "id"), id -> {
            Live l = new Live();
            l.teacherIn = bool(c, "teacherIn");
            if (!str(c, "status").isEmpty()) l.status = str(c, "status");
            if (l.status.equals("1")) l.beginAt = now() - num(c, "elapsed");
            if (c.has("trace")) for (JsonElement e : c.getAsJsonArray("trace")) l.trace.add(record(e.getAsJsonObject().deepCopy()));
            if (!l.status.equals("2") && !l.trace.isEmpty()) {   // a class not over: its seed trace starts at its begin (or now)
                long shift = (l.status.equals("1") ? l.beginAt : now()) - num(l.trace.get(0), "timestamp");
                for (JsonObject r : l.trace) r.addProperty("timestamp", num(r, "timestamp") + shift);
            }
            return l;
        });
    }

    boolean isOver(JsonObject c) { return live(c).status.equals("2"); }

    /** A page record carries its background both under "bg" and under the key the current screens read (""). */
    private static JsonObject record(JsonObject r) {
        if (str(r, "type").equals("insert") && (r.has("bg") || r.has(""))) {
            JsonElement bg = r.has("bg") ? r.get("bg") : r.get("");
            r.add("bg", bg);
            r.add("", bg);
        }
        if (!r.has("timestamp")) r.addProperty("timestamp", now());
        return r;
    }

    static String gzipBase64(List<JsonObject> records) {
        StringBuilder sb = new StringBuilder();
        for (JsonObject r : records) sb.append(sb.length() == 0 ? "" : "\n").append(r);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private JsonObject teacher(JsonObject c) {
        JsonObject t = st.find("teachers", "id", str(c, "teacherId"));
        return t == null ? new JsonObject() : t;
    }

    /** RPC Student/Course.enterCourse: the channel data the live screens read, with a fresh secret for StudentIn. */
    JsonObject enterCourse(JsonObject user, JsonObject c) {
        String secret = st.token();
        secrets.put(secret, new String[]{str(c, "id"), str(user, "id")});
        JsonObject t = teacher(c);
        JsonObject r = obj("channelName", any(c, "channelName", "id"), "channelKey", "stub-key-" + st.token(),
                "courseId", str(c, "id"), "secret", secret, "courseName", str(c, "title"),
                "uid", String.valueOf(num(user, "id") * 10L + 2), "studentId", str(user, "id"),
                "teacherNick", str(t, "nick"), "teacherUid", String.valueOf(num(t, "id") * 10L + 1),
                "courseDuration", num(c, "duration"), "type", str(c, "type"), "ip", "127.0.0.1");
        r.addProperty("", st.wsBase);   // the socket base, under the key the live screens read
        return r;
    }

    /** RPC Student/Course.playback: the stored trace (seed plus what happened live) and the audio. */
    JsonObject playback(JsonObject c) {
        Live l = live(c);
        int offset = num(c, "timeOffset") > 0 ? num(c, "timeOffset") : l.trace.isEmpty() ? 0 : num(l.trace.get(0), "timestamp");
        return obj("title", str(c, "title"), "trace", gzipBase64(l.trace), "audio", st.fileUrl(str(c, "audio")),
                "timeOffset", offset, "teacherNick", str(teacher(c), "nick"), "courseId", str(c, "id"));
    }

    private static String msg(String type, JsonObject content) {
        JsonObject m = obj("type", type);
        m.add("content", content == null ? new JsonObject() : content);
        return m.toString();
    }

    private static void send(WebSocket ws, String text) { if (ws.isOpen()) ws.send(text); }

    /** To one student (by user id) or, with target empty, to everyone except skip; returns how many sockets got it. */
    private static int sendTo(Live l, String target, WebSocket skip, String text) {
        int n = 0;
        for (Map.Entry<WebSocket, String> e : l.students.entrySet())
            if (e.getKey() != skip && (target.isEmpty() || e.getValue().equals(target))) { send(e.getKey(), text); n++; }
        return n;
    }

    private JsonObject traceInit(Live l) {
        return obj("teacherIn", l.teacherIn, "status", l.status, "trace", gzipBase64(l.trace),
                "deltaSecond", l.status.equals("1") ? (int) (now() - l.beginAt) : 0, "studentCount", l.count());
    }

    private String speakingNick(Live l, String userId, boolean canSpeak) {
        JsonObject u = st.find("users", "id", userId);
        JsonObject c = obj("nick", str(u, "nick"), "canSpeak", canSpeak, "id", num(u, "id"), "head", str(u, "headPhoto"));
        c.addProperty("", num(u, "id"));   // the speaker id, under the key the current screen reads
        return msg("speakingNick", c);
    }

    @Override public void onStart() { bound.countDown(); }
    @Override public void onOpen(WebSocket conn, ClientHandshake handshake) { }
    @Override public void onError(WebSocket conn, Exception ex) { System.out.println("[stub ws] error " + ex); }

    @Override
    public void onMessage(WebSocket conn, String text) {
        synchronized (st) {
            JsonObject m, p;
            try {
                m = JsonParser.parseString(text).getAsJsonObject();
                p = m.has("params") && m.get("params").isJsonObject() ? m.getAsJsonObject("params") : new JsonObject();
            } catch (RuntimeException e) {
                System.out.println("[stub ws] not JSON: " + text);
                return;
            }
            String method = str(m, "method");
            if (method.equals("Ping")) { send(conn, obj("type", "pong").toString()); return; }
            if (method.equals("StudentIn")) { join(conn, p); return; }
            String[] who = conn.getAttachment();
            JsonObject c = who == null ? null : st.find("courses", "id", who[0]);
            if (c == null) { System.out.println("[stub ws] before StudentIn: " + text); return; }
            Live l = live(c);
            JsonObject user = st.find("users", "id", who[1]);
            switch (method) {
                case "Record": {
                    JsonArray sent = new JsonArray();
                    if (p.has("records")) for (JsonElement e : p.getAsJsonArray("records")) {
                        JsonObject r = record(e.getAsJsonObject());
                        l.trace.add(r);
                        sent.add(r);
                    }
                    sendTo(l, "", conn, msg("traceUpdate", obj("trace", sent.toString())));
                    break;
                }
                case "ChatText": {
                    JsonObject r = obj("type", "chat", "nick", str(user, "nick"), "message", str(p, "message"),
                            "studentId", who[1], "teacherId", "", "timestamp", now());
                    l.trace.add(r);
                    sendTo(l, "", null, msg("chatText", obj("nick", str(user, "nick"), "message", str(p, "message"), "studentId", who[1], "teacherId", "")));
                    break;
                }
                case "WantMai":
                    if (bool(p, "want")) l.mai.add(who[1]); else l.mai.remove(who[1]);
                    sendTo(l, "", null, msg("maiListCount", obj("num", l.mai.size())));
                    break;
                default:
                    System.out.println("[stub ws] " + text);
            }
        }
    }

    private void join(WebSocket conn, JsonObject p) {
        String[] who = secrets.get(str(p, "secret"));
        JsonObject c = who == null ? null : st.find("courses", "id", who[0]);
        if (c == null || !who[0].equals(str(p, "courseId"))) {
            send(conn, msg("kickOffline", null));
            return;
        }
        conn.setAttachment(who);
        Live l = live(c);
        l.students.put(conn, who[1]);
        send(conn, msg("traceInitStudent", traceInit(l)));
        sendTo(l, "", conn, msg("studentIn", obj("studentCount", l.count(), "studentId", num(st.find("users", "id", who[1]), "id"))));
        send(conn, msg("maiListCount", obj("num", l.mai.size())));
        if (l.speaker != null) send(conn, speakingNick(l, l.speaker, true));
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (st) {
            String[] who = conn.getAttachment();
            JsonObject c = who == null ? null : st.find("courses", "id", who[0]);
            if (c == null) return;
            Live l = live(c);
            l.students.remove(conn);
            if (l.students.containsValue(who[1])) return;
            if (l.mai.remove(who[1])) sendTo(l, "", null, msg("maiListCount", obj("num", l.mai.size())));
            if (who[1].equals(l.speaker)) l.speaker = null;
            sendTo(l, "", null, msg("studentOut", obj("studentCount", l.count(), "studentId", Integer.parseInt(who[1]))));
        }
    }

    /**
     * The teacher side (POST /stub/teacher): {courseId, type, studentId?, content?}. Types with state: teacherIn, teacherOut,
     * classBegin, classOver, trace (content.records), chatText (content.message), setMaiStatus (content.canSpeak),
     * removeMic, kickOffline; any other type (remoteNoCapture, ...) is sent as {type, content}.
     */
    JsonObject teacherSays(JsonObject cmd) {
        synchronized (st) {
            JsonObject c = st.find("courses", "id", str(cmd, "courseId"));
            if (c == null) return obj("ok", false, "error", "no course " + str(cmd, "courseId"));
            Live l = live(c);
            String type = str(cmd, "type"), target = str(cmd, "studentId");
            JsonObject content = cmd.has("content") && cmd.get("content").isJsonObject() ? cmd.getAsJsonObject("content") : new JsonObject();
            JsonObject t = teacher(c);
            int sent;
            switch (type) {
                case "teacherIn": case "teacherOut":
                    l.teacherIn = type.equals("teacherIn");
                    l.trace.add(record(obj("type", type)));
                    sent = sendTo(l, target, null, msg(type, content));
                    break;
                case "classBegin":
                    l.status = "1"; l.teacherIn = true; l.beginAt = now();
                    sent = sendTo(l, target, null, msg(type, content));
                    break;
                case "classOver":
                    l.status = "2"; l.speaker = null; l.mai.clear();
                    sent = sendTo(l, target, null, msg(type, content));
                    break;
                case "trace": case "traceUpdate": {
                    JsonElement recs = content.has("records") ? content.get("records") : content.get("trace");
                    if (recs != null && recs.isJsonPrimitive()) recs = JsonParser.parseString(recs.getAsString());
                    JsonArray out = new JsonArray();
                    if (recs != null && recs.isJsonArray()) for (JsonElement e : recs.getAsJsonArray()) {
                        JsonObject r = record(e.getAsJsonObject().deepCopy());
                        l.trace.add(r);
                        out.add(r);
                    }
                    sent = sendTo(l, target, null, msg("traceUpdate", obj("trace", out.toString())));
                    break;
                }
                case "chatText": {
                    String nick = str(content, "nick").isEmpty() ? str(t, "nick") : str(content, "nick");
                    l.trace.add(obj("type", "chat", "nick", nick, "message", str(content, "message"), "studentId", "", "teacherId", str(t, "id"), "timestamp", now()));
                    sent = sendTo(l, target, null, msg("chatText", obj("nick", nick, "message", str(content, "message"), "studentId", "", "teacherId", str(t, "id"))));
                    break;
                }
                case "setMaiStatus": {
                    String who = target.isEmpty() && !l.mai.isEmpty() ? l.mai.iterator().next() : target;
                    if (who.isEmpty()) return obj("ok", false, "error", "no student to give the mic to");
                    boolean can = !content.has("canSpeak") || bool(content, "canSpeak");
                    l.mai.remove(who);
                    l.speaker = can ? who : null;
                    sent = sendTo(l, who, null, msg(type, obj("canSpeak", can)));
                    sendTo(l, "", null, speakingNick(l, who, can));
                    sendTo(l, "", null, msg("maiListCount", obj("num", l.mai.size())));
                    break;
                }
                case "removeMic": {
                    String who = target.isEmpty() && l.speaker != null ? l.speaker : target;
                    sent = sendTo(l, who, null, msg(type, content));
                    if (!who.isEmpty()) sendTo(l, "", null, speakingNick(l, who, false));
                    if (who.equals(l.speaker) || who.isEmpty()) l.speaker = null;
                    break;
                }
                default:
                    if (type.isEmpty()) return obj("ok", false, "error", "no type");
                    sent = sendTo(l, target, null, msg(type, content));
            }
            JsonObject s = state(c);
            s.addProperty("ok", true);
            s.addProperty("sent", sent);
            return s;
        }
    }

    /** GET /stub/course?courseId=: what the live class holds now (for checks). */
    JsonObject state(JsonObject c) {
        synchronized (st) {
            Live l = live(c);
            JsonArray mai = new JsonArray(), trace = new JsonArray();
            l.mai.forEach(mai::add);
            l.trace.forEach(trace::add);
            return obj("courseId", str(c, "id"), "teacherIn", l.teacherIn, "status", l.status, "studentCount", l.count(),
                    "maiQueue", mai, "speaker", l.speaker, "trace", trace);
        }
    }
}
