package com.syrivik.student;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.syrivik.student";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 20191220;
  public static final String VERSION_NAME = "3.1.2";
  // Fields from build type: release
  public static final String BASE_URL = "https://tutoring.example:8008/";
  public static final String SHARE_INFO = "appview/logic/Student/Course.shareInfo?";
  public static final String MY_COURSE_INFO = "appview/logic/Student/Course.detail?";
  public static final String MESSAGE_DETAIL = "appview/logic/Common/Dialogue.messages?";
  public static final String COMMENT_ZHUANTIKE = "appview/logic/Common/Comment.index?index=2";
  public static final String ZHUANTIKE_SHARE_INFO = "appview/logic/Student/Course.shareCourse?";
  public static final String TEACHER_INFO = "appview/logic/Student/Course.teacherInfo?";
  public static final String PAY_SUCCESS = "appview/logic/Student/Indent.paySuccess?";
  public static final String DING_DAN_DETAIL = "appview/logic/Student/Indent.detailById?";
}
