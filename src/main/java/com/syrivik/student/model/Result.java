package com.syrivik.student.model;

/**
 * desc: RPC (api/index.php) 应答 {code, result, error{message}}; code 0 成功, 16 显示错误, 32/64/128 登录失效.
 * Subclasses declare their own typed result; here result is the raw JSON of the reply (transient, so
 * Gson leaves it to ApiService2 and the subclasses' fields don't clash with it).
 */
public class Result {

    private int code;
    private Error error;
    private transient Object result;

    public int getCode() {
        return code;
    }

    public Error getError() {
        return error;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public static class Error {
        private String message;

        public String getMessage() {
            return message;
        }
    }
}
