/*
 * Gson fills the result list of teachers; getResult overrides the one in Result and returns it.
 */
package com.syrivik.student.model;

import java.util.List;

/**
 * desc: 一对一老师列表 (Student/Course.queryPersonalList)
 */
public class OneToOneResult extends Result {

    private List<ResultBean> result;

    public List<ResultBean> getResult() {
        return result;
    }

    public static class ResultBean {
        private String id;
        private String nick;
        private String headPhoto;
        private String subject;
        private String grade;
        private String price;
        /**
         * personalTeachingHour and recentCourseSum are ints, so a missing field reads as 0; the
         * other fields are strings and read as null when absent.
         */
        private int personalTeachingHour;
        private int recentCourseSum;
        private String personalFeedbackRate;
        /**
         * tagList is a single string, not a list, so any splitting into tags is left to the
         * caller.
         */
        private String tagList;

        public String getId() {
            return id;
        }

        public String getNick() {
            return nick;
        }

        public String getHeadPhoto() {
            return headPhoto;
        }

        public String getSubject() {
            return subject;
        }

        public String getGrade() {
            return grade;
        }

        public String getPrice() {
            return price;
        }

        public int getPersonalTeachingHour() {
            return personalTeachingHour;
        }

        public int getRecentCourseSum() {
            return recentCourseSum;
        }

        public String getPersonalFeedbackRate() {
            return personalFeedbackRate;
        }

        public String getTagList() {
            return tagList;
        }
    }
}
