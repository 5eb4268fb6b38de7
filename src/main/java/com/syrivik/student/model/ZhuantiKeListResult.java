/*
 * Gson fills the result list of courses; getResult overrides the one in Result and returns it.
 */
package com.syrivik.student.model;

import java.util.List;

/**
 * desc: 专题课列表 (Student/Course.queryPublicList)
 */
public class ZhuantiKeListResult extends Result {

    private List<ResultBean> result;

    public List<ResultBean> getResult() {
        return result;
    }

    /**
     * Each entry is one row of the list; every field is a string and reads as null when the reply
     * omits it.
     */
    public static class ResultBean {
        private String courseId;
        private String subjectTag;
        private String title;
        private String timeDesc;
        private String teacherPhoto;
        private String teacherNick;
        private String price;
        /**
         * seiled keeps its reply name. It, price and feedbackRate are strings as sent, so any
         * arithmetic or sorting needs parsing first.
         */
        private String seiled;
        private String feedbackRate;

        public String getCourseId() {
            return courseId;
        }

        public String getSubjectTag() {
            return subjectTag;
        }

        public String getTitle() {
            return title;
        }

        public String getTimeDesc() {
            return timeDesc;
        }

        public String getTeacherPhoto() {
            return teacherPhoto;
        }

        public String getTeacherNick() {
            return teacherNick;
        }

        public String getPrice() {
            return price;
        }

        public String getSeiled() {
            return seiled;
        }

        public String getFeedbackRate() {
            return feedbackRate;
        }
    }
}
