/*
 * Gson fills the result list from the reply. getResult overrides Result's raw-JSON getter and
 * returns this list, which is null when the reply carries none.
 */
package com.syrivik.student.model;

import java.util.List;

/**
 * desc: 我的代金券 (Student/Info.chitList)
 */
public class DaiJinQuanListResult extends Result {

    private List<ResultBean> result;

    public List<ResultBean> getResult() {
        return result;
    }

    /**
     * Every field is kept as a string exactly as the reply sends it, money and both times
     * included, so callers parse them themselves.
     */
    public static class ResultBean {
        private String id;
        private String title;
        private String money;
        private String condition;
        private String startTime;
        private String endTime;
        private String status;

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getMoney() {
            return money;
        }

        public String getCondition() {
            return condition;
        }

        public String getStartTime() {
            return startTime;
        }

        public String getEndTime() {
            return endTime;
        }

        public String getStatus() {
            return status;
        }
    }
}
