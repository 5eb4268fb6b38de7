/*
 * Binds BaseCard's data type to DataBean, so getData returns the home grid and the login flag.
 */
package com.syrivik.student.model.card;

import java.util.List;

/**
 * desc: 首页四个入口 {homeGrid[{jumpUrl, needLogin, imgUrl}], isLogin}
 */
public class BookSubjectItemCard extends BaseCard<BookSubjectItemCard.DataBean> {

    public static class DataBean {
        private List<HomeGridBean> homeGrid;
        /**
         * The getter is isLogin(), and a missing key reads as false.
         */
        private boolean isLogin;

        public List<HomeGridBean> getHomeGrid() {
            return homeGrid;
        }

        public boolean isLogin() {
            return isLogin;
        }

        public static class HomeGridBean {
            private String jumpUrl;
            /**
             * needLogin is an int, not a boolean, so callers compare it to a number; when absent
             * it reads as 0.
             */
            private int needLogin;
            private String imgUrl;

            public String getJumpUrl() {
                return jumpUrl;
            }

            public int getNeedLogin() {
                return needLogin;
            }

            public String getImgUrl() {
                return imgUrl;
            }
        }
    }
}
