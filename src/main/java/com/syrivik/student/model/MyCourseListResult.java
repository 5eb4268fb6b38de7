/*
 * Response model for a course list: the fields inherited from Result plus a list of course
 * entries. Each entry is a plain bean of string fields with a getter and setter apiece.
 */
package com.syrivik.student.model;

import java.util.List;

public class MyCourseListResult extends Result {

    /**
     * Null until setResult is called, or if the payload carries no list; getResult returns this
     * same reference, so changes by a caller change this object.
     */
    private List<ResultBean> result;

    public List<ResultBean> getResult() {
        return result;
    }

    public void setResult(List<ResultBean> result) {
        this.result = result;
    }

    /**
     * Every field is a String, even courseType and courseStudentId, which the sample above shows
     * as a number and as two numbers joined by an underscore.
     */
    public static class ResultBean {
        /**
         * courseType : 0
         * timeDesc : 上课时间：2018-08-03
         * title : 代金券课程啊
         * courseStudentId : 9_10
         */

        private String courseType;
        /**
         * Holds a finished display label, a prefix text followed by a date in the sample, not a
         * raw timestamp.
         */
        private String timeDesc;
        private String teacherNick;
        private String title;
        private String teacherHead;
        /**
         * Composite in the sample, 9_10, so it must stay a String; parsing it as a number would
         * fail.
         */
        private String courseStudentId;

        public String getCourseType() {
            return courseType;
        }

        public void setCourseType(String courseType) {
            this.courseType = courseType;
        }

        public String getTimeDesc() {
            return timeDesc;
        }

        public void setTimeDesc(String timeDesc) {
            this.timeDesc = timeDesc;
        }

        public String getTeacherNick() {
            return teacherNick;
        }

        public void setTeacherNick(String teacherNick) {
            this.teacherNick = teacherNick;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTeacherHead() {
            return teacherHead;
        }

        public void setTeacherHead(String teacherHead) {
            this.teacherHead = teacherHead;
        }

        public String getCourseStudentId() {
            return courseStudentId;
        }

        public void setCourseStudentId(String courseStudentId) {
            this.courseStudentId = courseStudentId;
        }
    }
}
