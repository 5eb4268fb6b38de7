/*
 * Answers questions about the current user from LoginPreferences, where a non-empty token is what
 * counts as logged in.
 */
package com.syrivik.student.utils;

import android.text.TextUtils;

import com.syrivik.student.model.UerLogin.UserInfo;

/**
 * desc: 当前登录用户
 */
public class UserUtils {

    private static final String GRADE_LEVEL = "gradeLevel";

    public static boolean isLogin() {
        return !TextUtils.isEmpty(getToken());
    }

    public static String getToken() {
        return LoginPreferences.getToken();
    }

    public static UserInfo getUserInfo() {
        return LoginPreferences.getLogin();
    }

    /** 学段: "0" 未选, "1" 初中, "2" 高中 */
    public static String getGradeLevel() {
        UserInfo info = getUserInfo();
        String level = info == null || TextUtils.isEmpty(info.getLevel()) ? "0" : info.getLevel();
        // A saved grade level wins over the user's own: saved "2" with info level "1" gives "2",
        // and nothing saved with no user info gives "0".
        return PersistTool.getString(GRADE_LEVEL, level);
    }

    public static void setGradeLevel(String level) {
        PersistTool.saveString(GRADE_LEVEL, level);
    }
}
