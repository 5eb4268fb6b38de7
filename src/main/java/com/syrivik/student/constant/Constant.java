/*
 * Shared string keys and app identifiers, plus one static list of web URLs that every part of the
 * process reads and changes.
 */
package com.syrivik.student.constant;

import java.util.ArrayList;
import java.util.List;

public class Constant {

  public static final String WX_APP_ID = "YOUR_WX_APP_ID";

  public static final String logged="logged";

  public static final String token="token";

  public static final String APP_VERSION = "APP_VERSION";

  public static final String IS_FIRST_OPEN_APP = "IS_FIRST_OPEN_APP";

  public static final String IMEI = "IMEI";

  /**
   * Neither final nor wrapped, so all callers share this single list instance and may add to or
   * clear it at any time.
   */
  public static List<String> webUrls=new ArrayList<>();

  public static final String IS_SIGN_PRIVACY="IS_SIGN_PRIVACY";					//是否已经同意了用户协议、隐私协议

   //BuggleId
  public static final String BUGLY_APP_ID = "YOUR_BUGLY_APP_ID";

}
