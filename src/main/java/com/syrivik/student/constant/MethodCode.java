/*
 * String constants naming server-side operations, one per remote call the app makes. Each value
 * follows the pattern Area/Class.method, and every area prefix here is either Student or Common.
 * Callers pass these strings around rather than literals, so a value change here alters the
 * request for every user of that constant.
 */
package com.syrivik.student.constant;

/**
 * The constant names do not always match their values: PayMent maps to createChargeNew, and
 * QueryPubList maps to queryPublicList. Search by value, not by name, when tracing a call through
 * the server side.
 */
public class MethodCode {
    /**注册*/
    public final static String Register = "Student/Entry.register";

    /**发送验证码*/
    public final static String SmsCode = "Common/Message.sendSmsCode";

    /**publicCourseDetail*/
    public final static String PublicCourseDetail = "Student/Course.publicCourseDetail";

    /** 查询公开课列表**/
    public final static String QueryPubList = "Student/Course.queryPublicList";

    /**
     * 修改昵称
     */
    public final static String UpDatePersonNick = "Student/Info.updateNick";

    /**
     * 修改个人信息
     */
    public final static String UpDatePersonalInfo = "Student/Info.updateInfo";

    /**
     * 文件上传
     */
    public final static String UPLOADIMAGE = "Common/File.uploadEncoded";

    /**
     * 忘记密码
     */
    public final static String ForgetPassword = "Student/Entry.forgetPassword";
    /**
     * 获取首页banner
     */
    public final static String BannerList = "Student/Entry.bannerList";

    /**
     * Shares the Student/Entry class part with Register, ForgetPassword, BannerList and Logout, so
     * all five differ only after the dot.
     */
    public final static String Login = "Student/Entry.login";

    /**
     * 检查升级
     */
    public final static String UpdateVersion = "Common/System.appVersion";


    /**
     * 取消订单
     */
    public final static String CancelIndent = "Student/Indent.cancelIndent";

    /**
     * 系列课详情
     */
    public final static String SeriesDetail = "Student/Teacher.seriesDetail";

    /**
     * 投诉建议
     */
    public final static String Feedback = "Common/Feedback.add";

    /**
     * 收藏老师
     */
    public final static String TeacherClassCollect = "Student/Teacher.collect";

    /**
     * 退出登录
     */
    public final static String Logout = "Student/Entry.logout";

    /**
     * 查询订单列表
     */
    public final static String IndentList = "Student/Info.indentList";

    /**
     * 查询系列课教师集
     */
    public final static String QueryTeachersList = "Student/Course.teachers";

    /**
     * 购买系列课预订单
     */
    public final static String ReserveSeries = "Student/Indent.reserveSeries";

    /**
     * 购买公开课预订单
     */
    public final static String ReservePublic = "Student/Indent.reservePublic";

    /**
     * 支付结算
     */
    public final static String PayMent = "Student/Indent.createChargeNew";

    /**
     * 查询个人课程列表
     */
    public final static String QueryPersonalList = "Student/Course.queryPersonalList";

    /**
     * 查询私信
     */
    public final static String DIALOGUE = "Common/Dialogue.studentList";

    /**
     * 我的代金券
     */
    public final static String ChitList = "Student/Info.chitList";

    /**
     * 收藏的老师
     */
    public final static String CollectedTeacherList = "Student/Info.collectedTeacherList";

    /**
     * 我的课程
     */
    public final static String MyCourseList = "Student/Course.myCourseList";

    /**
     * 余额
     */
    public final static String MyBalance = "Student/Info.balance";

    /**
     * 是否领取课程
     */
      public final static String IfLead = "Student/Course.ifLead";


      /**
     * 根据课程id领取课程
     */
    public final static String Leaded = "Student/Course.leaded";

}
