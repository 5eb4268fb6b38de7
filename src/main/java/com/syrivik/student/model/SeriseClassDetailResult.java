/*
 * Gson fills one result object with the course details and its list of time slots; getResult
 * overrides the one in Result and returns it.
 */
package com.syrivik.student.model;

import java.util.List;

/**
 * desc: 系列课详情 (Student/Teacher.seriesDetail)
 */
public class SeriseClassDetailResult extends Result {

    private ResultBean result;

    public ResultBean getResult() {
        return result;
    }

    public static class ResultBean {
        private String title;
        private String gradeText;
        private String description;
        /**
         * price is kept as a string as sent, so any sum or comparison needs parsing first.
         */
        private String price;
        private String text;
        /**
         * Each entry pairs display text with a teacherSeriesTimeId string; the list is null when
         * the reply omits it.
         */
        private List<TimeListBean> timeList;

        public String getTitle() {
            return title;
        }

        public String getGradeText() {
            return gradeText;
        }

        public String getDescription() {
            return description;
        }

        public String getPrice() {
            return price;
        }

        public String getText() {
            return text;
        }

        public List<TimeListBean> getTimeList() {
            return timeList;
        }

        public static class TimeListBean {
            private String text;
            private String teacherSeriesTimeId;

            public String getText() {
                return text;
            }

            public String getTeacherSeriesTimeId() {
                return teacherSeriesTimeId;
            }
        }
    }
}
