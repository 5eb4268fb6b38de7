// Stand-in for the app's back end (which cannot be had here): the REST API v1/edu/* of network/ApiService.kt.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static stubs.server.StubState.bool;
import static stubs.server.StubState.obj;
import static stubs.server.StubState.str;

/** Envelope {rspCd, rspInf, data}: "TRAN0000" success, "10000402" dead session, other codes a refusal with its reason. */
final class RestApi {
    static final String OK = "TRAN0000", DEAD = "10000402", BAD = "10000400";
    private final StubState st;

    RestApi(StubState st) { this.st = st; }

    static JsonObject card(String code, String inf, JsonElement data) {
        JsonObject o = obj("rspCd", code, "rspInf", inf);
        if (data != null) o.add("data", data);
        return o;
    }
    static JsonObject ok(JsonElement data) { return card(OK, "成功", data); }
    static JsonObject fail(String inf) { return card(BAD, inf, null); }
    static JsonObject dead() { return card(DEAD, "登录已失效，请重新登录", null); }

    JsonObject handle(Req r) throws IOException {
        String p = r.path.replaceFirst("^/v1/", "");
        JsonObject user = st.userBySid(r.sid());
        String phone = r.param("mblNo", "tel", "phone", "mobile");
        if (p.startsWith("edu/student/attention/")) return attention(user, p);
        switch (p) {
            case "edu/checkUpdate": return ok(version());
            case "edu/health/student": return user == null ? dead() : ok(null);
            case "edu/isPrivacy": {
                JsonObject pr = st.data.getAsJsonObject("privacy").deepCopy();
                boolean signed = user != null && bool(user, "privacySigned");
                pr.addProperty("isSignPrivacy", signed);
                pr.addProperty("signPrivacy", signed);
                return ok(pr);
            }
            case "edu/signPrivacy":
                if (user == null) return dead();
                user.addProperty("privacySigned", true);
                return ok(null);
            case "edu/status/student": {
                JsonObject u = st.userByPhone(phone);
                boolean reg = u != null, pwd = reg && !str(u, "password").isEmpty();
                return ok(obj("isRegistered", reg, "registered", reg, "isHasPassword", pwd, "hasPassword", pwd));
            }
            case "edu/register/student/captchaSms":
                if (!phone.matches("1\\d{10}")) return fail("手机号格式不正确");
                st.sendSms(phone);
                return ok(null);
            case "edu/register/student": return register(r, phone);
            case "edu/login/student": {
                JsonObject u = st.userByPhone(phone);
                String pwd = r.param("password", "psd", "pwd");
                if (u == null) return fail("该手机号未注册");
                if (str(u, "password").isEmpty() || !str(u, "password").equals(pwd)) return fail("手机号或密码错误");
                return ok(st.loginCard(u, st.login(u)));
            }
            case "edu/logout/student":
                if (r.sid() != null) st.sessions.remove(r.sid());
                return ok(null);
            case "edu/student/psdModify": {
                JsonObject u = st.userByPhone(phone);
                String pwd = r.param("password", "psd", "pwd", "newPassword");
                if (u == null) return fail("该手机号未注册");
                if (pwd.length() < 6) return fail("密码至少6位");
                if (!st.checkSms(phone, r.param("code", "captcha", "smsCode", "verifyCode", "msgCode"))) return fail("验证码错误");
                u.addProperty("password", pwd);
                st.endSessionsOf(u);
                return ok(null);
            }
            case "edu/student/info":
                if (user == null) return dead();
                JsonObject info = st.info(user);
                info.addProperty("isSignPrivacy", bool(user, "privacySigned"));
                info.add("attention", user.has("attention") ? user.get("attention") : new JsonArray());
                return ok(info);
            case "edu/file/upload": {
                if (r.files.isEmpty()) return fail("没有文件");
                Map.Entry<String, byte[]> f = r.files.entrySet().iterator().next();
                String url = st.storeFile(r.fileNames.get(f.getKey()), f.getValue());
                return ok(obj("url", url, "fileUrl", url, "name", r.fileNames.get(f.getKey()), "size", f.getValue().length));
            }
            case "edu/device/register":
                if (user != null) user.addProperty("deviceToken", r.param("deviceToken", "token", "pushToken"));
                return ok(null);
            case "edu/splashAd": return ok(st.data.get("splashAd"));
            case "rtp/roominfo": return ok(obj("url", st.wsBase, "roomId", r.param("roomId")));
            // Paths that ApiService.kt does not name (ApiService2 members): home grid and answer orders.
            case "edu/home/grid": return ok(obj("homeGrid", st.list("homeGrid"), "isLogin", user != null, "login", user != null));
            case "edu/student/answerOrders": {
                if (user == null) return card(DEAD, "登录已失效，请重新登录", obj("list", new JsonArray()));
                int size = Math.max(1, parse(r.param("pageSize"), 20)), page = Math.max(1, parse(r.param("pageNum"), 1));
                List<JsonObject> mine = st.where("answerOrders", "userId", str(user, "id"));
                JsonArray out = new JsonArray();
                for (int i = (page - 1) * size; i < Math.min(mine.size(), page * size); i++) out.add(mine.get(i));
                return ok(obj("list", out, "total", mine.size(), "pageNum", page, "pageSize", size));
            }
            default: return null;
        }
    }

    JsonObject version() {
        JsonObject v = st.data.getAsJsonObject("version");
        boolean force = bool(v, "isForceOrNot");
        return obj("lastestVersion", str(v, "lastestVersion"), "downloadUrl", st.fileUrl(str(v, "file")),
                "isForceOrNot", force, "forceOrNot", force, "content", str(v, "content"));
    }

    /** RegisterModel (password given: register) or MsgLoginModel (code only: log in by SMS, registering a new number). */
    private JsonObject register(Req r, String phone) {
        String pwd = r.param("password", "psd", "pwd");
        String code = r.param("code", "captcha", "smsCode", "verifyCode", "msgCode", "rCode");
        if (!phone.matches("1\\d{10}")) return fail("手机号格式不正确");
        JsonObject u = st.userByPhone(phone);
        if (!pwd.isEmpty() && u != null && !str(u, "password").isEmpty()) return fail("该手机号已注册");
        if (!st.checkSms(phone, code)) return fail("验证码错误");
        if (u == null) u = st.createUser(phone, r.param("name", "nick", "nickName"), pwd);
        else if (!pwd.isEmpty()) u.addProperty("password", pwd);
        return ok(st.loginCard(u, st.login(u)));
    }

    private JsonObject attention(JsonObject user, String p) {
        if (user == null) return dead();
        String[] parts = p.split("/");
        if (parts.length < 5 || st.find("teachers", "id", parts[4]) == null) return fail("老师不存在");
        JsonArray att = user.has("attention") ? user.getAsJsonArray("attention") : new JsonArray();
        List<String> ids = new ArrayList<>();
        for (JsonElement e : att) ids.add(e.getAsString());
        if (parts[3].equals("add") && !ids.contains(parts[4])) ids.add(parts[4]);
        if (parts[3].equals("cancel")) ids.remove(parts[4]);
        JsonArray out = new JsonArray();
        ids.forEach(out::add);
        user.add("attention", out);
        return ok(null);
    }

    private static int parse(String s, int dflt) {
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return dflt; }
    }
}
