package com.syrivik.student.network

import com.syrivik.student.model.api.PushTokenModel
import com.syrivik.student.model.api.account.LoginModel
import com.syrivik.student.model.api.account.MsgLoginModel
import com.syrivik.student.model.api.account.MsgModel
import com.syrivik.student.model.api.account.RegisterModel
import com.syrivik.student.model.api.account.UpdatePsdModel
import com.syrivik.student.model.card.AdCard
import com.syrivik.student.model.card.BaseCard
import com.syrivik.student.model.card.CommonCard
import com.syrivik.student.model.card.account.RegisterStatusCard
import com.syrivik.student.model.card.account.UserCard
import com.syrivik.student.model.card.live.WsCard
import com.syrivik.student.model.card.person.UpdateVersionCard
import com.syrivik.student.model.card.person.UserInfoCard
import com.syrivik.student.model.card.privacy.PrivacyCard
import com.syrivik.student.model.card.upload.UploadCard

import okhttp3.MultipartBody
import okhttp3.ResponseBody

import l.g_2

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * desc: api接口封装，用于请求表
 */
interface ApiService {
    /**
     * 检测更新
     */
    @GET("v1/edu/checkUpdate")
    fun checkUpdate(@Query("platform") platform: String, @Query("appVersion") appVersion: String):
            g_2<BaseCard<UpdateVersionCard>>


    /**
     * 验证token
     */
    @GET("v1/edu/health/student")
    fun checkHealth(): g_2<CommonCard>


    /**
     * 隐私政策是否需要同意
     */
    @GET("v1/edu/isPrivacy")
    fun getPrivacy(@Query("channel") channel: String): g_2<BaseCard<PrivacyCard>>


    /**
     * 上传文件
     */
    @Multipart
    @POST("v1/edu/file/upload")
    fun uploadFile(@Part part: MultipartBody.Part): g_2<BaseCard<UploadCard>>


    /**
     * 是否注册激活
     */
    @GET("v1/edu/status/student")
    fun getRegisterStatus(@Query("mblNo") mblNo: String): g_2<BaseCard<RegisterStatusCard>>

    /**
     * 发送验证码短信
     */
    @POST("v1/edu/register/student/captchaSms")
    fun sendCaptchaSms(@Body body: MsgModel): g_2<CommonCard>

    /**
     * 注册激活
     */
    @POST("v1/edu/register/student")
    fun register(@Body body: RegisterModel): g_2<BaseCard<UserCard>>

    /**
     * 登录
     */
    @POST("v1/edu/login/student")
    fun login(@Body body: LoginModel): g_2<BaseCard<UserCard>>

    /**
     *  短信验证码注册激活
     */
    @POST("v1/edu/register/student")
    fun registerWithMsg(@Body body: MsgLoginModel): g_2<BaseCard<UserCard>>

    /**
     * 退出登录
     */
    @GET("v1/edu/logout/student")
    fun logout(): g_2<CommonCard>

    /**
     *  注册推送token
     */
    @POST("v1/edu/device/register")
    fun registerDevice(@Body body: PushTokenModel): g_2<CommonCard>

    /**
     *  获取rtp/websocket
     */
    @POST("v1/rtp/roominfo")
    fun getRoomInfo(@Query("roomId") roomId: Int): g_2<BaseCard<WsCard>>

    /**
     *  文件下载
     */
    @Streaming
    @GET
    fun downloadFile(@Url fileUrl: String): Call<ResponseBody>

    /**
     * 获取闪屏广告页
     */
    @GET("v1/edu/splashAd")
    fun getSplashAd(): g_2<BaseCard<AdCard>>

    /**
     * 同意使用协议
     */
    @GET("v1/edu/signPrivacy")
    fun signPrivacy():g_2<CommonCard>


    /**
     * 获取用户信息
     */
    @GET("v1/edu/student/info")
    fun getUserInfo(): g_2<BaseCard<UserInfoCard>>

    /**
     * 关注
     */
    @POST("v1/edu/student/attention/add/{teacherId}")
    fun addAttention(@Path("teacherId") teacherId: String): g_2<CommonCard>

    /**
     * 取消关注
     */
    @POST("v1/edu/student/attention/cancel/{teacherId}")
    fun cancelAttention(@Path("teacherId") teacherId: String): g_2<CommonCard>

    /**
     * 修改密码
     */
    @POST("v1/edu/student/psdModify")
    fun modifyPassword(@Body body: UpdatePsdModel): g_2<CommonCard>

    /**
     * 发送请求
     */
    @FormUrlEncoded
    @POST("api/index.php")
    fun sendRequest(@Field("request") request: String): g_2<String>
}
