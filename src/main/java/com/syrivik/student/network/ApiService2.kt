/*
 * Gives the app one object for all network calls, backed by the single ApiService from
 * RetrofitClient and one Gson instance. REST methods forward to ApiService and pass its Observable
 * through io(). RPC methods each hand a MethodCode name, their params and a reply class to rpc,
 * which wraps them into one request string, sends it through sendRequest and parses the reply.
 * sendHeartbeat is the one call that blocks its caller and returns nothing, and the token headers
 * come from RetrofitClient's interceptor rather than from here.
 */
package com.syrivik.student.network

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.syrivik.student.app.App
import com.syrivik.student.constant.MethodCode
import com.syrivik.student.model.BannerListResult
import com.syrivik.student.model.DaiJinQuanListResult
import com.syrivik.student.model.IndentListResult
import com.syrivik.student.model.MyCourseListResult
import com.syrivik.student.model.OneToOneResult
import com.syrivik.student.model.ReserveResult
import com.syrivik.student.model.Result
import com.syrivik.student.model.SeriseClassDetailResult
import com.syrivik.student.model.UerLogin.UserResult
import com.syrivik.student.model.UpdateVersionResult
import com.syrivik.student.model.ZhuanTikeDetailResult
import com.syrivik.student.model.ZhuantiKeListResult
import com.syrivik.student.model.api.AnswerOrderModel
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
import com.syrivik.student.model.card.person.UpdateVersionCard
import com.syrivik.student.model.card.person.UserInfoCard
import com.syrivik.student.model.card.privacy.PrivacyCard
import com.syrivik.student.utils.AppUtils
import com.syrivik.student.utils.LoginPreferences
import com.syrivik.student.utils.UserUtils
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.json.JSONObject
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.io.File

/**
 * desc: 网络请求入口 (MyApp.zdApi). Two channels:
 * - REST, ApiService (v1/edu/...): BaseCard/CommonCard, rspCd "TRAN0000" ok, "10000402" session dead;
 * - RPC, POST api/index.php, form field request={"id":1,"method":M,"params":{..}} (M from MethodCode),
 *   header SID: Result {code, result, error{message}}, code 0 ok, 32/64/128 session dead.
 * Requests run on the io scheduler; results arrive on the main thread.
 */
class ApiService2 {

    /**
     * The same instance getService returns to any other caller, so it shares the client and its
     * token interceptor.
     */
    private val service: ApiService = RetrofitClient.getService()
    /**
     * Used only in rpc, to map a parsed reply onto the Result subclass the caller asks for.
     */
    private val gson = Gson()

    /**
     * subscribeOn sets where the request starts; observeOn moves each emission and error to the
     * main thread, so subscribers may touch views.
     */
    private fun <T> Observable<T>.io(): Observable<T> =
            subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    /**
     * One RPC call; the reply is read as cls, and its raw result is kept for callers of plain Result.
     */
    private fun <R : Result> rpc(method: String, params: JSONObject, cls: Class<R>): Observable<R> {
        // Every request carries id 1, giving {"id":1,"method":<method>,"params":<params>}, which
        // is sent as its string form.
        val request = JSONObject().put("id", 1).put("method", method).put("params", params)
        return service.sendRequest(request.toString())
                .map { body ->
                    val reply = JsonParser.parseString(body).asJsonObject
                    // One parsed tree feeds both steps: Gson fills the declared fields of cls,
                    // then setResult gets the raw "result" element, which is null when the reply
                    // has no such key.
                    gson.fromJson(reply, cls).apply { setResult(reply.get("result")) }
                }
                .io()
    }

    // ---- REST ----

    fun checkVersion(): Observable<BaseCard<UpdateVersionCard>> =
            service.checkUpdate(PLATFORM, AppUtils.getVersionName(App.appContext)).io()

    fun getUserInfo(): Observable<BaseCard<UserInfoCard>> = service.getUserInfo().io()

    fun getSplashAd(): Observable<BaseCard<AdCard>> = service.getSplashAd().io()

    fun getPrivacyInfo(): Observable<BaseCard<PrivacyCard>> = service.getPrivacy(CHANNEL).io()

    fun signPrivacy(): Observable<CommonCard> = service.signPrivacy().io()

    fun checkRegisterStatus(tel: String): Observable<BaseCard<RegisterStatusCard>> =
            service.getRegisterStatus(tel).io()

    /**
     * A null tel becomes an empty string instead of failing before the request is sent.
     */
    fun sendVerifyCode(tel: String?): Observable<CommonCard> = service.sendCaptchaSms(MsgModel(tel ?: "")).io()

    fun registerUser(model: RegisterModel): Observable<BaseCard<UserCard>> = service.register(model).io()

    fun login(model: LoginModel): Observable<BaseCard<UserCard>> = service.login(model).io()

    /**
     * Message-code login goes to the registerWithMsg endpoint and, like login and registerUser,
     * replies with a UserCard.
     */
    fun loginByMsg(tel: String, code: String): Observable<BaseCard<UserCard>> =
            service.registerWithMsg(MsgLoginModel(tel, code)).io()

    fun updatePassword(model: UpdatePsdModel): Observable<CommonCard> = service.modifyPassword(model).io()

    /** The token is read here, not by the client on its io thread: callers clear the login right after. */
    fun logout(): Observable<CommonCard> = service.logout(UserUtils.getToken()).io()

    fun collect(teacherId: String): Observable<CommonCard> = service.addAttention(teacherId).io()

    fun cancelCollect(teacherId: String): Observable<CommonCard> = service.cancelAttention(teacherId).io()

    /**
     * This reply type is used as it comes, not wrapped in BaseCard.
     */
    fun getBookSubjectItemInfo(): Observable<BookSubjectItemCard> = service.getBookSubjectItemInfo().io()

    fun getAnswerOrderList(model: AnswerOrderModel): Observable<BaseCard<AnswerOrderCard>> =
            service.getAnswerOrderList(model).io()

    /**
     * Uploads the file as multipart part "file"; the reply body is handed over as it came.
     */
    fun uploadFile(path: String): Observable<ResponseBody> {
        // RequestBody.create with a File reads the file only when the request is written, so a
        // missing path fails then, through onError, not here.
        val file = File(path)
        val body = RequestBody.create(MediaType.parse("application/octet-stream"), file)
        // The part name is "file" and the file's own name is sent as its filename.
        return service.uploadFileForBody(MultipartBody.Part.createFormData("file", file.name, body)).io()
    }

    /**
     * Heartbeat, blocking (MyApp's loop calls it on an io dispatcher): checks the token, and clears
     * the login when the server says the session is dead, which ends that loop.
     */
    fun sendHeartbeat() {
        try {
            // toBlocking().first() runs the call on the caller's thread and waits for its first
            // card, so this returns only after the reply or an error.
            val card = service.checkHealth().toBlocking().first()
            // Only the session-invalid code clears the login; any other code leaves it untouched.
            if (card.rspCd == BaseCard.SESSION_INVALID) LoginPreferences.clearLoginInfo()
        } catch (e: Exception) {
            // Network and parse failures are logged and swallowed, so nothing is thrown to the
            // caller and the login stays as it was.
            Log.w(TAG, "sendHeartbeat(): ${e.message}")
        }
    }

    // ---- RPC ----

    fun userLogin(params: JSONObject): Observable<UserResult> = rpc(MethodCode.Login, params, UserResult::class.java)

    /**
     * Calls that need no typed fields use plain Result, whose raw result element rpc sets after
     * parsing.
     */
    fun userRegister(params: JSONObject): Observable<Result> = rpc(MethodCode.Register, params, Result::class.java)

    fun userFindBackPwd(params: JSONObject): Observable<Result> =
            rpc(MethodCode.ForgetPassword, params, Result::class.java)

    fun sendSmsCode(params: JSONObject): Observable<Result> = rpc(MethodCode.SmsCode, params, Result::class.java)

    fun loginOut(params: JSONObject): Observable<Result> = rpc(MethodCode.Logout, params, Result::class.java)

    /**
     * Overloads the REST checkVersion(); this one takes caller-built params and goes over the RPC
     * channel, replying with UpdateVersionResult.
     */
    fun checkVersion(params: JSONObject): Observable<UpdateVersionResult> =
            rpc(MethodCode.UpdateVersion, params, UpdateVersionResult::class.java)

    fun updatePersonalInfo(params: JSONObject): Observable<UserResult> =
            rpc(MethodCode.UpDatePersonalInfo, params, UserResult::class.java)

    fun updatePersonalNick(params: JSONObject): Observable<Result> =
            rpc(MethodCode.UpDatePersonNick, params, Result::class.java)

    fun Feedback(params: JSONObject): Observable<Result> = rpc(MethodCode.Feedback, params, Result::class.java)

    /**
     * The banner list takes no input, so it sends an empty params object.
     */
    fun getBannerList(): Observable<BannerListResult> =
            rpc(MethodCode.BannerList, JSONObject(), BannerListResult::class.java)

    fun queryPersonalList(params: JSONObject): Observable<OneToOneResult> =
            rpc(MethodCode.QueryPersonalList, params, OneToOneResult::class.java)

    fun getMyCourseList(params: JSONObject): Observable<MyCourseListResult> =
            rpc(MethodCode.MyCourseList, params, MyCourseListResult::class.java)

    fun getChitList(params: JSONObject): Observable<DaiJinQuanListResult> =
            rpc(MethodCode.ChitList, params, DaiJinQuanListResult::class.java)

    fun getZhuanTiKeList(params: JSONObject): Observable<ZhuantiKeListResult> =
            rpc(MethodCode.QueryPubList, params, ZhuantiKeListResult::class.java)

    fun getPublicCourseDetail(params: JSONObject): Observable<ZhuanTikeDetailResult> =
            rpc(MethodCode.PublicCourseDetail, params, ZhuanTikeDetailResult::class.java)

    /**
     * Public and series reservations both parse into ReserveResult, differing only in the method
     * name sent.
     */
    fun getReservePublic(params: JSONObject): Observable<ReserveResult> =
            rpc(MethodCode.ReservePublic, params, ReserveResult::class.java)

    fun getSeriesDetail(params: JSONObject): Observable<SeriseClassDetailResult> =
            rpc(MethodCode.SeriesDetail, params, SeriseClassDetailResult::class.java)

    fun makeReserveSeries(params: JSONObject): Observable<ReserveResult> =
            rpc(MethodCode.ReserveSeries, params, ReserveResult::class.java)

    fun getSubjectOrderList(params: JSONObject): Observable<IndentListResult> =
            rpc(MethodCode.IndentList, params, IndentListResult::class.java)

    /** result {leaded}: whether the classroom guide was already seen */
    fun checkLead(params: JSONObject): Observable<Result> = rpc(MethodCode.IfLead, params, Result::class.java)

    /** marks the classroom guide as seen */
    fun markLeaded(params: JSONObject): Observable<Result> = rpc(MethodCode.Leaded, params, Result::class.java)

    /**
     * PLATFORM and CHANNEL are fixed arguments sent by the REST checkVersion and getPrivacyInfo;
     * TAG labels the heartbeat warning.
     */
    companion object {
        private const val TAG = "ApiService2"

        /** platform key of the student Android app (as the RPC version check sends it) */
        private const val PLATFORM = "student_android_appver"

        /** privacy channel; the code names none */
        private const val CHANNEL = "android"
    }
}
