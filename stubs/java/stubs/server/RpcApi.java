// Stand-in for the app's back end (which cannot be had here): the JSON-RPC channel POST api/index.php (method names of constant/MethodCode.java).
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import static stubs.server.StubState.any;
import static stubs.server.StubState.bool;
import static stubs.server.StubState.num;
import static stubs.server.StubState.obj;
import static stubs.server.StubState.str;

/** Field request={"id":1,"method":M,"params":{..}} (form or multipart), header SID; reply {id, code, result, error{message}}. */
final class RpcApi {
    /** 0 ok; 16 an error the screen shows; 32 (also 64/128 in the app) the session has ended. */
    static final int OK = 0, SHOW = 16, ENDED = 32;
    private static final Set<String> LISTS = Set.of("Student/Entry.bannerList", "Student/Course.queryPersonalList",
            "Student/Course.myCourseList", "Student/Course.queryPublicList", "Student/Info.chitList", "Student/Info.indentList");
    private final StubState st;
    private final Classroom room;

    RpcApi(StubState st, Classroom room) { this.st = st; this.room = room; }

    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    JsonObject handle(Req r) throws IOException {
        JsonElement reqEl = r.jsonOf("request");
        JsonObject req = reqEl != null && reqEl.isJsonObject() ? reqEl.getAsJsonObject() : r.json;
        String method = str(req, "method");
        JsonObject params = req.has("params") && req.get("params").isJsonObject() ? req.getAsJsonObject("params") : new JsonObject();
        JsonObject out = new JsonObject();
        out.add("id", req.has("id") ? req.get("id") : JsonParser.parseString("1"));
        try {
            JsonElement result = call(method, params, r);
            out.addProperty("code", OK);
            out.add("result", result == null ? new JsonObject() : result);
        } catch (Fail f) {
            out.addProperty("code", f.code);
            out.add("error", obj("message", f.getMessage()));
            if (LISTS.contains(method)) out.add("result", new JsonArray());
        }
        return out;
    }

    private JsonObject user(Req r) {
        JsonObject u = st.userBySid(r.sid());
        if (u == null) throw new Fail(ENDED, "登录已失效，请重新登录");
        return u;
    }

    private JsonElement call(String m, JsonObject p, Req r) throws IOException {
        switch (m) {
            case "Student/Entry.login": {
                JsonObject u = st.userByPhone(str(p, "phone"));
                if (u == null || str(u, "password").isEmpty() || !str(u, "password").equals(str(p, "password")))
                    throw new Fail(SHOW, "手机号或密码错误");
                return st.loginCard(u, st.login(u));
            }
            case "Common/Message.sendSmsCode": {
                String phone = any(p, "mobile", "phone");
                if (!phone.matches("1\\d{10}")) throw new Fail(SHOW, "手机号格式不正确");
                st.sendSms(phone);
                return null;
            }
            case "Student/Entry.register": {
                String phone = str(p, "phone");
                JsonObject u = st.userByPhone(phone);
                if (u != null && !str(u, "password").isEmpty()) throw new Fail(SHOW, "该手机号已注册");
                if (str(p, "password").length() < 6) throw new Fail(SHOW, "密码至少6位");
                if (!st.checkSms(phone, str(p, "code"))) throw new Fail(SHOW, "验证码错误");
                if (u == null) u = st.createUser(phone, str(p, "nick"), str(p, "password"));
                else u.addProperty("password", str(p, "password"));
                return obj("info", st.info(u));
            }
            case "Student/Entry.forgetPassword": {
                JsonObject u = st.userByPhone(str(p, "phone"));
                if (u == null) throw new Fail(SHOW, "该手机号未注册");
                if (str(p, "password").length() < 6) throw new Fail(SHOW, "密码至少6位");
                if (!st.checkSms(str(p, "phone"), str(p, "code"))) throw new Fail(SHOW, "验证码错误");
                u.addProperty("password", str(p, "password"));
                st.endSessionsOf(u);
                return null;
            }
            case "Student/Entry.logout":
                if (r.sid() != null) st.sessions.remove(r.sid());
                return null;
            case "Student/Entry.bannerList": return st.list("banners");
            case "Common/System.appVersion": {
                JsonObject v = st.data.getAsJsonObject("version");
                return obj("lastest_version", str(v, "lastestVersion"), "download_url", st.fileUrl(str(v, "file")),
                        "is_force", bool(v, "isForceOrNot"), "content", str(v, "content"));
            }
            case "Common/Feedback.add": {
                if (str(p, "content").isEmpty()) throw new Fail(SHOW, "内容不能为空");
                JsonObject u = st.userBySid(r.sid());
                JsonObject fb = obj("id", st.newId(), "userId", u == null ? "" : str(u, "id"),
                        "contact_info", str(p, "contact_info"), "content", str(p, "content"));
                st.list("feedback").add(fb);
                return obj("id", str(fb, "id"));
            }
            case "Common/File.upload": {
                String part = str(p, "name").isEmpty() ? "file" : str(p, "name");
                byte[] bytes = r.files.containsKey(part) ? r.files.get(part) : r.files.values().stream().findFirst().orElse(null);
                if (bytes == null) throw new Fail(SHOW, "没有文件");
                String name = r.fileNames.getOrDefault(part, r.fileNames.values().stream().findFirst().orElse("file"));
                return obj("url", st.storeFile(name, bytes), "name", name);
            }
            case "Student/Course.queryPersonalList": return teachers(p);
            case "Student/Course.queryPublicList": {
                List<JsonObject> l = new ArrayList<>();
                for (JsonElement e : st.list("publicCourses")) {
                    JsonObject c = e.getAsJsonObject();
                    if (num(p, "level") > 0 && num(c, "level") != num(p, "level")) continue;
                    if (num(p, "subject") > 0 && num(c, "subjectId") != num(p, "subject")) continue;
                    l.add(publicCourse(c, null));
                }
                return page(l, p);
            }
            case "Student/Course.publicCourseDetail": {
                JsonObject c = st.find("publicCourses", "id", str(p, "courseId"));
                if (c == null) throw new Fail(SHOW, "课程不存在");
                return publicCourse(c, st.userBySid(r.sid()));
            }
            case "Student/Indent.reservePublic": {
                JsonObject u = user(r), c = st.find("publicCourses", "id", str(p, "courseId"));
                if (c == null) throw new Fail(SHOW, "课程不存在");
                if (bought(u, "courseId", str(c, "id"))) throw new Fail(SHOW, "已购买");
                return order(u, "courseId", str(c, "id"), str(c, "title"), str(c, "price"));
            }
            case "Student/Teacher.seriesDetail": {
                user(r);
                JsonObject s = st.find("series", "teacherId", str(p, "teacherId"));
                if (s == null) throw new Fail(SHOW, "暂无系列课");
                return s;
            }
            case "Student/Indent.reserveSeries": {
                JsonObject u = user(r);
                for (JsonElement e : st.list("series")) for (JsonElement t : e.getAsJsonObject().getAsJsonArray("timeList")) {
                    JsonObject s = e.getAsJsonObject(), time = t.getAsJsonObject();
                    if (str(time, "teacherSeriesTimeId").equals(str(p, "teacherSeriesTimeId")))
                        return order(u, "teacherSeriesTimeId", str(time, "teacherSeriesTimeId"),
                                str(s, "title") + " " + str(time, "text"), str(s, "price"));
                }
                throw new Fail(SHOW, "请选择时间");
            }
            case "Student/Info.indentList": {
                List<JsonObject> l = st.where("indents", "userId", str(user(r), "id"));
                l.sort(Comparator.comparingInt((JsonObject o) -> num(o, "indentId")).reversed());
                return page(l, p);
            }
            case "Student/Info.chitList": return page(st.where("chits", "userId", str(user(r), "id")), p);
            case "Student/Info.updateInfo": {
                JsonObject u = user(r);
                if (p.has("school")) u.addProperty("school", str(p, "school"));
                if (p.has("level")) u.addProperty("level", str(p, "level"));
                return st.loginCard(u, r.sid());
            }
            case "Student/Info.updateNick": {
                JsonObject u = user(r);
                if (str(p, "newNick").isEmpty()) throw new Fail(SHOW, "昵称不能为空");
                u.addProperty("nick", str(p, "newNick"));
                return obj("info", st.info(u));
            }
            case "Student/Course.ifLead": {
                JsonObject u = user(r);
                JsonArray leads = u.has("leads") ? u.getAsJsonArray("leads") : new JsonArray();
                return obj("leaded", leads.contains(JsonParser.parseString('"' + str(p, "lead_version") + '"')));
            }
            case "Student/Course.leaded": {
                JsonObject u = user(r);
                if (!u.has("leads")) u.add("leads", new JsonArray());
                u.getAsJsonArray("leads").add(str(p, "lead_version"));
                return obj("leaded", true);
            }
            case "Student/Course.myCourseList": {
                JsonObject u = user(r);
                List<JsonObject> l = new ArrayList<>();
                for (JsonObject cs : st.where("courseStudents", "userId", str(u, "id"))) {
                    JsonObject c = st.find("courses", "id", str(cs, "courseId"));
                    if (c == null || room.isOver(c) != (num(p, "status") == 1)) continue;
                    JsonObject t = teacher(c);
                    l.add(obj("courseStudentId", str(cs, "id"), "courseType", str(c, "type"), "timeDesc", str(c, "timeDesc"),
                            "title", str(c, "title"), "teacherNick", str(t, "nick"), "teacherHead", str(t, "headPhoto")));
                }
                return page(l, p);
            }
            case "Student/Course.enterCourse": return room.enterCourse(user(r), courseOf(user(r), p));
            case "Student/Course.playback": return room.playback(courseOf(user(r), p));
            default: throw new Fail(SHOW, "未知方法 " + m);
        }
    }

    private JsonObject courseOf(JsonObject u, JsonObject p) {
        JsonObject cs = st.find("courseStudents", "id", str(p, "courseStudentId"));
        if (cs == null || !str(cs, "userId").equals(str(u, "id"))) throw new Fail(SHOW, "没有这节课");
        JsonObject c = st.find("courses", "id", str(cs, "courseId"));
        if (c == null) throw new Fail(SHOW, "没有这节课");
        return c;
    }

    JsonObject teacher(JsonObject c) {
        JsonObject t = st.find("teachers", "id", str(c, "teacherId"));
        return t == null ? new JsonObject() : t;
    }

    private JsonArray teachers(JsonObject p) {
        List<JsonObject> l = new ArrayList<>();
        JsonArray bands = st.list("priceBands");
        for (JsonElement e : st.list("teachers")) {
            JsonObject t = e.getAsJsonObject();
            if (num(p, "level") > 0 && num(t, "level") != num(p, "level")) continue;
            if (num(p, "subject") > 0 && num(t, "subjectId") != num(p, "subject")) continue;
            if (p.has("grade") && num(p, "grade") > 0 && num(t, "gradeId") != num(p, "grade")) continue;
            if (p.has("gender") && num(t, "gender") != num(p, "gender")) continue;
            if (p.has("personalPrice") && num(p, "personalPrice") > 0 && num(p, "personalPrice") < bands.size()) {
                JsonArray b = bands.get(num(p, "personalPrice")).getAsJsonArray();
                if (num(t, "price") < b.get(0).getAsInt() || num(t, "price") > b.get(1).getAsInt()) continue;
            }
            if (p.has("day") && num(p, "day") > 0 && !in(t, "days", p.get("day"))) continue;
            if (!str(p, "time").isEmpty() && !in(t, "times", p.get("time"))) continue;
            if (!str(p, "nick").isEmpty() && !str(t, "nick").contains(str(p, "nick"))) continue;
            l.add(t);
        }
        Comparator<JsonObject> by = switch (num(p, "order")) {
            case 1 -> Comparator.comparingDouble((JsonObject t) -> -Double.parseDouble(str(t, "personalFeedbackRate").replace("%", "")));
            case 2 -> Comparator.comparingInt((JsonObject t) -> num(t, "price"));
            case 3 -> Comparator.comparingInt((JsonObject t) -> -num(t, "personalTeachingHour"));
            default -> Comparator.comparingInt((JsonObject t) -> num(t, "id"));
        };
        l.sort(by);
        return page(l, p);
    }

    /** A topic course as the list and the detail read it; buyers counted from paid orders. */
    private JsonObject publicCourse(JsonObject c, JsonObject u) {
        JsonObject t = teacher(c), o = c.deepCopy();
        int buyers = num(c, "seiled");
        for (JsonObject i : st.where("indents", "courseId", str(c, "id"))) if (str(i, "status").equals("1")) buyers++;
        boolean bought = u != null && bought(u, "courseId", str(c, "id"));
        o.addProperty("courseId", str(c, "id"));
        o.addProperty("teacherNick", str(t, "nick"));
        o.addProperty("teacherPhoto", str(t, "headPhoto"));
        o.addProperty("seiled", buyers);
        o.addProperty("studentCount", buyers);
        o.addProperty("isBuyed", bought);
        o.addProperty("buyed", bought);
        return o;
    }

    private boolean bought(JsonObject u, String key, String id) {
        for (JsonObject i : st.where("indents", key, id))
            if (str(i, "userId").equals(str(u, "id")) && str(i, "status").equals("1")) return true;
        return false;
    }

    /** Reuses an unpaid order for the same thing, else opens one (status "0" = to pay; nothing pays here). */
    private JsonObject order(JsonObject u, String key, String id, String title, String total) {
        for (JsonObject i : st.where("indents", key, id))
            if (str(i, "userId").equals(str(u, "id")) && str(i, "status").equals("0")) return obj("indentId", str(i, "indentId"));
        JsonObject i = obj("indentId", String.valueOf(st.newId()), "userId", str(u, "id"), key, id, "title", title, "total", total, "status", "0");
        st.list("indents").add(i);
        return obj("indentId", str(i, "indentId"));
    }

    private static boolean in(JsonObject o, String key, JsonElement v) {
        return o.has(key) && o.get(key).isJsonArray() && o.getAsJsonArray(key).contains(v);
    }

    private static JsonArray page(List<JsonObject> l, JsonObject p) {
        int off = Math.max(0, num(p, "offset")), n = p.has("num") ? num(p, "num") : 20;
        JsonArray out = new JsonArray();
        for (int i = off; i < Math.min(l.size(), off + n); i++) out.add(l.get(i));
        return out;
    }
}
