/*
 * Plain getters and setters, except setValue, which also merges fields out of the given value; a
 * null value is stored but changes nothing else.
 */
package com.syrivik.student.model.UerLogin;

import com.google.gson.Gson;

/**
 * desc: 本地保存的登录用户 (LoginPreferences 以 JSON 存取)
 * value 为接口返回的用户信息卡片, 其中的手机号、昵称、学校、学段同时记到本对象上
 */
public class UserInfo {

    private String phone;
    private String nick;
    private String school;
    private String level;
    private Object value;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getSchool() {
        return school;
    }

    public void setSchool(String school) {
        this.school = school;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
        if (value == null) {
            return;
        }
        Gson gson = new Gson();
        // Round-trips the value through a JSON tree so that any object, such as a map parsed by
        // Gson, can be read with UserInfo's own field names.
        UserInfo card = gson.fromJson(gson.toJsonTree(value), UserInfo.class);
        // Only non-null card fields overwrite the stored ones, so a card with only nick keeps the
        // stored phone, school and level.
        if (card.phone != null) phone = card.phone;
        if (card.nick != null) nick = card.nick;
        if (card.school != null) school = card.school;
        if (card.level != null) level = card.level;
    }
}
