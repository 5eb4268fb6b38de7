/*
 * Gson fills the result list of orders; getResult overrides the one in Result and returns it.
 */
package com.syrivik.student.model;

import java.util.List;

/**
 * desc: 课程订单列表 (Student/Info.indentList); status "0" 待支付
 */
public class IndentListResult extends Result {

    private List<ResultBean> result;

    public List<ResultBean> getResult() {
        return result;
    }

    public static class ResultBean {
        private String indentId;
        private String title;
        private String total;
        /**
         * Status is compared as text, for example "0" rather than 0.
         */
        private String status;

        public String getIndentId() {
            return indentId;
        }

        public String getTitle() {
            return title;
        }

        public String getTotal() {
            return total;
        }

        public String getStatus() {
            return status;
        }
    }
}
