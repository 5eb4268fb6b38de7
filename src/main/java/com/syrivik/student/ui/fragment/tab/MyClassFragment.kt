package com.syrivik.student.ui.fragment.tab

/**
 * desc: 首页 tab 我的课程: H5 页面 #/myCourse, 需登录
 */
class MyClassFragment : LoginWebTabFragment("myCourse")
