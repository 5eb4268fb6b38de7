package com.syrivik.student.model.UerLogin;

/**
 * desc: RPC 登录/修改信息的 result: 用户信息和 sid (token)
 */
public class UserInfos {

    private UserInfo info;
    private String sid;

    public UserInfo getInfo() {
        return info;
    }

    public String getSid() {
        return sid;
    }
}
