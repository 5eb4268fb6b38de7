/*
 * Keeps the logged-in user, as Gson JSON under "logged", and the token in PersistTool string
 * storage. getLogin parses the stored JSON back and returns null when nothing is saved.
 * clearLoginInfo removes both keys plus gradeLevel.
 */
package com.syrivik.student.utils;

import com.google.gson.Gson;
import com.syrivik.student.model.UerLogin.UserInfo;

/**
 * 用户登录信息Preferences管理
 */
public class LoginPreferences {

    public static String getUserLogin() {
        return PersistTool.getString("logged", "");
    }

    public static void putUserLogin(UserInfo user) {

        // A null user is ignored, which leaves any earlier saved login in place.
        if (user != null) {
            Gson gson = new Gson();
            PersistTool.saveString("logged", gson.toJson(user));
        }
    }

    public static void putToken(String token) {
        PersistTool.saveString("token", token);
    }

    public static String getToken() {
        return PersistTool.getString("token", "");
    }

    public static UserInfo getLogin() {
        String body = getUserLogin();
        if (!body.equals("")) {
            Gson gson = new Gson();

            return gson.fromJson(body, UserInfo.class);
        } else
            return null;
    }

    public static void clearLoginInfo(){
        PersistTool.clearItem("logged");
        PersistTool.clearItem("token");
        PersistTool.clearItem("gradeLevel");
    }
}
