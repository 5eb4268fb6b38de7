// Stand-in for the app's back end (which cannot be had here): the state it keeps (seed data, users, sessions, SMS codes, stored files).
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

/** All mutable state; callers lock on this object. */
final class StubState {
    static final Gson GSON = new Gson();
    final JsonObject data;
    final Path filesDir;
    final String filesBase;
    String wsBase = "";                                      // ws://127.0.0.1:<port>, set once the socket is bound
    final Map<String, Integer> sessions = new HashMap<>();   // sid -> user id
    final Map<String, String> smsCodes = new HashMap<>();    // phone -> last code sent
    private final SecureRandom rnd = new SecureRandom();
    private int nextId = 90000;

    StubState(Path dataFile, Path filesDir) throws IOException {
        this.data = JsonParser.parseString(Files.readString(dataFile, StandardCharsets.UTF_8)).getAsJsonObject();
        this.filesDir = filesDir.toAbsolutePath().normalize();
        Files.createDirectories(this.filesDir);
        String base = str(data, "filesBase");
        this.filesBase = base.isEmpty() ? "http://files.example/files/" : base;
        for (JsonElement f : list("files")) makeFile(f.getAsJsonObject());
        for (JsonElement u : list("users")) nextId = Math.max(nextId, num(u.getAsJsonObject(), "id") + 1);
    }

    // ---- small JSON helpers ----
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }
    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }
    static int num(JsonObject o, String k) {
        try { return (int) Double.parseDouble(str(o, k).trim()); } catch (NumberFormatException e) { return 0; }
    }
    static boolean bool(JsonObject o, String k) {
        String s = str(o, k);
        return s.equals("true") || s.equals("1");
    }
    /** First non-empty of the given keys. */
    static String any(JsonObject o, String... keys) {
        for (String k : keys) if (!str(o, k).isEmpty()) return str(o, k);
        return "";
    }

    JsonArray list(String name) {
        if (!data.has(name) || !data.get(name).isJsonArray()) data.add(name, new JsonArray());
        return data.getAsJsonArray(name);
    }
    List<JsonObject> where(String list, String key, String value) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : list(list)) if (str(e.getAsJsonObject(), key).equals(value)) out.add(e.getAsJsonObject());
        return out;
    }
    JsonObject find(String list, String key, String value) {
        List<JsonObject> l = where(list, key, value);
        return l.isEmpty() ? null : l.get(0);
    }
    int newId() { return nextId++; }
    String token() { return Long.toHexString(rnd.nextLong() & Long.MAX_VALUE) + Long.toHexString(System.nanoTime()); }

    // ---- users and sessions ----
    JsonObject userBySid(String sid) {
        Integer id = sid == null ? null : sessions.get(sid);
        return id == null ? null : find("users", "id", String.valueOf(id));
    }
    JsonObject userByPhone(String phone) { return phone.isEmpty() ? null : find("users", "phone", phone); }

    String login(JsonObject user) {
        String sid = token();
        sessions.put(sid, num(user, "id"));
        return sid;
    }
    void endSessionsOf(JsonObject user) { sessions.values().removeIf(id -> id == num(user, "id")); }

    JsonObject createUser(String phone, String nick, String password) {
        JsonObject u = obj("id", newId(), "phone", phone, "nick", nick.isEmpty() ? "学员" + phone.substring(Math.max(0, phone.length() - 4)) : nick,
                "password", password, "school", "", "level", "0", "headPhoto", fileUrl("head-student.png"), "privacySigned", false);
        list("users").add(u);
        return u;
    }

    /** The user as the app reads it (info / UserInfo): no password. */
    JsonObject info(JsonObject u) {
        JsonObject i = u.deepCopy();
        i.remove("password"); i.remove("privacySigned"); i.remove("attention"); i.remove("leads");
        i.addProperty("studentId", str(u, "id"));
        i.addProperty("isHasPassword", !str(u, "password").isEmpty());
        return i;
    }
    JsonObject loginCard(JsonObject u, String sid) { return obj("info", info(u), "sid", sid); }

    // ---- SMS stand-in ----
    String sendSms(String phone) {
        String code = String.format("%06d", rnd.nextInt(1_000_000));
        smsCodes.put(phone, code);
        System.out.println("[stub sms] " + phone + " -> " + code);
        System.out.flush();
        return code;
    }
    /** A code is good once. */
    boolean checkSms(String phone, String code) {
        if (code.isEmpty() || !code.equals(smsCodes.get(phone))) return false;
        smsCodes.remove(phone);
        return true;
    }

    // ---- files ----
    String fileUrl(String name) { return filesBase + name; }

    String storeFile(String origName, byte[] bytes) throws IOException {
        String clean = origName == null ? "file" : origName.replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_");
        String name = "u" + newId() + "-" + (clean.isEmpty() ? "file" : clean);
        Files.write(filesDir.resolve(name), bytes);
        return fileUrl(name);
    }

    /** Makes the seed files named in the data ("png", "mp3" silence, "zip") unless already there. */
    private void makeFile(JsonObject f) throws IOException {
        Path p = filesDir.resolve(str(f, "name"));
        if (Files.exists(p)) return;
        String kind = str(f, "make");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (kind.equals("png")) {
            int w = Math.max(1, num(f, "width")), h = Math.max(1, num(f, "height"));
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.WHITE); g.fillRect(0, 0, w, h);
            g.setColor(Color.decode(str(f, "color").isEmpty() ? "#3070C0" : str(f, "color")));
            g.fillRect(w / 10, h / 10, w * 8 / 10, h / 8);
            g.dispose();
            ImageIO.write(img, "png", out);
        } else if (kind.equals("mp3")) {
            // MPEG-1 layer III, 128 kbit/s, 44.1 kHz, mono; all-zero side info and data decode as silence.
            byte[] frame = new byte[417];
            frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFB; frame[2] = (byte) 0x90; frame[3] = (byte) 0xC4;
            for (int i = 0, n = Math.max(1, num(f, "seconds")) * 39; i < n; i++) out.write(frame);
        } else {
            try (ZipOutputStream z = new ZipOutputStream(out)) {
                z.putNextEntry(new ZipEntry("stub.txt"));
                z.write(("stand-in file " + str(f, "name") + "\n").getBytes(StandardCharsets.UTF_8));
                z.closeEntry();
            }
        }
        Files.write(p, out.toByteArray());
    }
}
