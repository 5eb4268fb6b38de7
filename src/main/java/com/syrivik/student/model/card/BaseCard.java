/*
 * Generic REST envelope whose data type each subclass fixes. isSuccess compares with the SUCCESS
 * constant first, so a missing rspCd gives false instead of throwing.
 */
package com.syrivik.student.model.card;

/**
 * desc: REST 应答 {rspCd, rspInf, data}; rspCd "TRAN0000" 成功, "10000402" 登录失效
 */
public class BaseCard<T> {

    public static final String SUCCESS = "TRAN0000";
    public static final String SESSION_INVALID = "10000402";

    private String rspCd;
    private String rspInf;
    private T data;

    public String getRspCd() {
        return rspCd;
    }

    public String getRspInf() {
        return rspInf;
    }

    public T getData() {
        return data;
    }

    public boolean isSuccess() {
        return SUCCESS.equals(rspCd);
    }
}
