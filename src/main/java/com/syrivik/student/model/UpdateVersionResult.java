/*
 * Gson fills the result object using the reply's snake_case names, which the fields and getters
 * keep as they stand; getResult overrides the one in Result and returns it.
 */
package com.syrivik.student.model;

/**
 * desc: 检查升级 (Common/System.appVersion) 的应答
 */
public class UpdateVersionResult extends Result {

    private ResultBean result;

    public ResultBean getResult() {
        return result;
    }

    public static class ResultBean {
        private String lastest_version;
        private String download_url;
        /**
         * A missing is_force reads as false.
         */
        private boolean is_force;
        private String content;

        public String getLastest_version() {
            return lastest_version;
        }

        public String getDownload_url() {
            return download_url;
        }

        public boolean getIs_force() {
            return is_force;
        }

        public String getContent() {
            return content;
        }
    }
}
