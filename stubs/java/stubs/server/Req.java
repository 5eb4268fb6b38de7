// Stand-in for the app's back end (which cannot be had here): one HTTP request as its handlers read it.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Method, path (host ignored: proxy-style absolute URIs and plain paths alike), query, form, multipart and JSON body. */
final class Req {
    final String method;
    final String path;
    final Headers headers;
    final byte[] body;
    final Map<String, String> query = new HashMap<>();
    final Map<String, String> form = new HashMap<>();
    final Map<String, byte[]> files = new LinkedHashMap<>();
    final Map<String, String> fileNames = new HashMap<>();
    JsonObject json = new JsonObject();

    Req(HttpExchange ex) throws IOException {
        method = ex.getRequestMethod().toUpperCase();
        URI uri = ex.getRequestURI();
        String p = uri.getPath() == null ? "/" : uri.getPath().replaceAll("/{2,}", "/");
        path = p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
        headers = ex.getRequestHeaders();
        body = ex.getRequestBody().readAllBytes();
        parseForm(uri.getRawQuery(), query);
        String type = headers.getFirst("Content-Type") == null ? "" : headers.getFirst("Content-Type");
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (type.startsWith("multipart/")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            if (m.find()) multipart(m.group(1));
        } else if (text.startsWith("{")) {   // JSON, whatever the declared type
            try { json = JsonParser.parseString(text).getAsJsonObject(); } catch (RuntimeException ignored) { }
        } else if (type.contains("x-www-form-urlencoded")) {
            parseForm(text, form);
        }
    }

    /** A parameter by any of its names: JSON body first, then form, then query. */
    String param(String... names) {
        for (String n : names) {
            String v = StubState.str(json, n);
            if (v.isEmpty()) v = form.getOrDefault(n, "");
            if (v.isEmpty()) v = query.getOrDefault(n, "");
            if (!v.isEmpty()) return v.trim();
        }
        return "";
    }

    /** The session id: header SID (RPC) or a token header, cookie or query parameter (REST, H5). */
    String sid() {
        for (String h : new String[]{"SID", "token", "accessToken", "Access-Token", "X-Token", "Authorization"}) {
            String v = headers.getFirst(h);
            if (v != null && !v.isBlank()) return v.replaceFirst("(?i)^bearer\\s+", "").trim();
        }
        String cookies = headers.getFirst("Cookie");
        if (cookies != null) for (String c : cookies.split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && kv[0].matches("(?i)ACCESS_TOKEN|PHPSESSID|sid|token") && !kv[1].isBlank()) return kv[1].trim();
        }
        String q = query.getOrDefault("sid", query.getOrDefault("token", ""));
        return q.isEmpty() ? null : q;
    }

    JsonElement jsonOf(String field) {
        String t = form.getOrDefault(field, "").trim();
        return t.isEmpty() ? null : JsonParser.parseString(t);
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            String[] kv = pair.split("=", 2);
            into.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    private void multipart(String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;
            int next = indexOf(body, delim, start);
            int hdrEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || hdrEnd < 0 || hdrEnd > next) break;
            String hdrs = new String(body, start, hdrEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, hdrEnd + 4, Math.max(hdrEnd + 4, next - 2));
            Matcher name = Pattern.compile(";\\s*name=\"([^\"]*)\"").matcher(hdrs);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(hdrs);
            String n = name.find() ? name.group(1) : "part" + files.size();
            if (file.find()) { files.put(n, content); fileNames.put(n, file.group(1)); }
            else form.put(n, new String(content, StandardCharsets.UTF_8));
            pos = next;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
