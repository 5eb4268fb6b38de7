/*
 * Gson fills a single result object, not a list; getResult overrides the one in Result and returns
 * it with the order id.
 */
package com.syrivik.student.model;

/**
 * desc: 预订单 (Student/Indent.reservePublic, reserveSeries) 的应答: 订单号
 */
public class ReserveResult extends Result {

    private ResultBean result;

    public ResultBean getResult() {
        return result;
    }

    public static class ResultBean {
        private String indentId;

        public String getIndentId() {
            return indentId;
        }
    }
}
