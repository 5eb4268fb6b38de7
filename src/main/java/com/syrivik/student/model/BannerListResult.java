/*
 * Gson fills the typed result list declared here. getResult overrides the one in Result and
 * returns this list, and each entry holds img and url strings.
 */
package com.syrivik.student.model;

import java.util.List;

/**
 * desc: 首页 banner (Student/Entry.bannerList) 的应答
 */
public class BannerListResult extends Result {

    private List<ResultBean> result;

    public List<ResultBean> getResult() {
        return result;
    }

    public static class ResultBean {
        private String img;
        private String url;

        public String getImg() {
            return img;
        }

        public String getUrl() {
            return url;
        }
    }
}
