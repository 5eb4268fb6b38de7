package com.syrivik.student.ui.fragment.tab

/**
 * desc: 首页 tab 我的: H5 页面 #/user, 需登录
 */
class MyCenterFragment : LoginWebTabFragment("user")
