/*
 * Gson fills one result object with the course, its teacher and its sale details; getResult
 * overrides the one in Result and returns it.
 */
package com.syrivik.student.model;

import java.util.List;

/**
 * desc: 专题课详情 (Student/Course.publicCourseDetail)
 */
public class ZhuanTikeDetailResult extends Result {

    private ResultBean result;

    public ResultBean getResult() {
        return result;
    }

    public static class ResultBean {
        private String title;
        private String timeDesc;
        private String teacherId;
        private String teacherNick;
        private String teacherPhoto;
        private String version;
        private String grade;
        private String description;
        private String subjectTag;
        private String multiFeedbackRate;
        /**
         * tagList and photos are lists of strings; either one is null, not empty, when the reply
         * omits it.
         */
        private List<String> tagList;
        private List<String> photos;
        /**
         * price and studentCount are strings as sent, so counting or adding needs parsing first.
         */
        private String price;
        private String studentCount;
        /**
         * A missing isBuyed reads as false. Gson matches the JSON key isBuyed to this field name,
         * and the getter is isBuyed() with no get prefix.
         */
        private boolean isBuyed;

        public String getTitle() {
            return title;
        }

        public String getTimeDesc() {
            return timeDesc;
        }

        public String getTeacherId() {
            return teacherId;
        }

        public String getTeacherNick() {
            return teacherNick;
        }

        public String getTeacherPhoto() {
            return teacherPhoto;
        }

        public String getVersion() {
            return version;
        }

        public String getGrade() {
            return grade;
        }

        public String getDescription() {
            return description;
        }

        public String getSubjectTag() {
            return subjectTag;
        }

        public String getMultiFeedbackRate() {
            return multiFeedbackRate;
        }

        public List<String> getTagList() {
            return tagList;
        }

        public List<String> getPhotos() {
            return photos;
        }

        public String getPrice() {
            return price;
        }

        public String getStudentCount() {
            return studentCount;
        }

        public boolean isBuyed() {
            return isBuyed;
        }
    }
}
