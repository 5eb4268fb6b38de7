package com.syrivik.student.network

import com.syrivik.student.model.api.AnswerOrderModel
import com.syrivik.student.model.api.PushTokenModel
import com.syrivik.student.model.api.account.LoginModel
import com.syrivik.student.model.api.account.MsgLoginModel
import com.syrivik.student.model.api.account.MsgModel
import com.syrivik.student.model.api.account.RegisterModel
import com.syrivik.student.model.api.account.UpdatePsdModel
import com.syrivik.student.model.card.AdCard
import com.syrivik.student.model.card.AnswerOrderCard
import com.syrivik.student.model.card.BaseCard
import com.syrivik.student.model.card.BookSubjectItemCard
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

import rx.Observable

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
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
            Observable<BaseCard<UpdateVersionCard>>


    /**
     * 验证token
     */
    @GET("v1/edu/health/student")
    fun checkHealth(): Observable<CommonCard>


    /**
     * 隐私政策是否需要同意
     */
    @GET("v1/edu/isPrivacy")
    fun getPrivacy(@Query("channel") channel: String): Observable<BaseCard<PrivacyCard>>


    /**
     * 上传文件
     */
    @Multipart
    @POST("v1/edu/file/upload")
    fun uploadFile(@Part part: MultipartBody.Part): Observable<BaseCard<UploadCard>>

    /**
     * 上传文件, 应答原样返回 (录音交给 H5 回调)
     */
    @Multipart
    @POST("v1/edu/file/upload")
    fun uploadFileForBody(@Part part: MultipartBody.Part): Observable<ResponseBody>


    /**
     * 是否注册激活
     */
    @GET("v1/edu/status/student")
    fun getRegisterStatus(@Query("mblNo") mblNo: String): Observable<BaseCard<RegisterStatusCard>>

    /**
     * 发送验证码短信
     */
    @POST("v1/edu/register/student/captchaSms")
    fun sendCaptchaSms(@Body body: MsgModel): Observable<CommonCard>

    /**
     * 注册激活
     */
    @POST("v1/edu/register/student")
    fun register(@Body body: RegisterModel): Observable<BaseCard<UserCard>>

    /**
     * 登录
     */
    @POST("v1/edu/login/student")
    fun login(@Body body: LoginModel): Observable<BaseCard<UserCard>>

    /**
     *  短信验证码注册激活
     */
    @POST("v1/edu/register/student")
    fun registerWithMsg(@Body body: MsgLoginModel): Observable<BaseCard<UserCard>>

    /**
     * 退出登录
     */
    @GET("v1/edu/logout/student")
    fun logout(@Header("token") token: String): Observable<CommonCard>

    /**
     *  注册推送token
     */
    @POST("v1/edu/device/register")
    fun registerDevice(@Body body: PushTokenModel): Observable<CommonCard>

    /**
     *  获取rtp/websocket
     */
    @POST("v1/rtp/roominfo")
    fun getRoomInfo(@Query("roomId") roomId: Int): Observable<BaseCard<WsCard>>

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
    fun getSplashAd(): Observable<BaseCard<AdCard>>

    /**
     * 同意使用协议
     */
    @GET("v1/edu/signPrivacy")
    fun signPrivacy():Observable<CommonCard>


    /**
     * 获取用户信息
     */
    @GET("v1/edu/student/info")
    fun getUserInfo(): Observable<BaseCard<UserInfoCard>>

    /**
     * 关注
     */
    @POST("v1/edu/student/attention/add/{teacherId}")
    fun addAttention(@Path("teacherId") teacherId: String): Observable<CommonCard>

    /**
     * 取消关注
     */
    @POST("v1/edu/student/attention/cancel/{teacherId}")
    fun cancelAttention(@Path("teacherId") teacherId: String): Observable<CommonCard>

    /**
     * 修改密码
     */
    @POST("v1/edu/student/psdModify")
    fun modifyPassword(@Body body: UpdatePsdModel): Observable<CommonCard>

    /**
     * 发送请求
     */
    @FormUrlEncoded
    @POST("api/index.php")
    fun sendRequest(@Field("request") request: String): Observable<String>

    /**
     * 首页四个入口 (路径未知, 与服务端替身约定)
     */
    @GET("v1/edu/home/grid")
    fun getBookSubjectItemInfo(): Observable<BookSubjectItemCard>

    /**
     * 答疑订单列表 (路径未知, 与服务端替身约定)
     */
    @POST("v1/edu/student/answerOrders")
    fun getAnswerOrderList(@Body body: AnswerOrderModel): Observable<BaseCard<AnswerOrderCard>>
}
