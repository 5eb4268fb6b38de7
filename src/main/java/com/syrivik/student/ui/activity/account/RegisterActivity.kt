/*
 * Runs the second step of registration for the phone number kept in LoginGuideActivity.tel.
 * Tapping tv_msg requests an SMS code, and a successful send enables et_msg. Tapping stv_register
 * checks the nickname, code and password on the device, builds a RegisterModel and sends it
 * through MyApp.zdApi.registerUser. On success the user and token are saved, the privacy call may
 * run, the interval action starts, LoginSuccessEvent is posted, and both this screen and
 * LoginGuideActivity.itSelf finish. tv_switch only closes this screen.
 */
package com.syrivik.student.ui.activity.account

import android.annotation.SuppressLint
import android.util.Log
import android.widget.Toast
import com.syrivik.student.LoginSuccessEvent
import com.syrivik.student.R
import com.syrivik.student.app.MyApp
import com.syrivik.student.base.ToolbarActivity
import com.syrivik.student.constant.Constant
import com.syrivik.student.model.UerLogin.UserInfo
import com.syrivik.student.model.api.account.RegisterModel
import com.syrivik.student.model.card.account.UserCard
import com.syrivik.student.utils.LoginPreferences
import com.syrivik.student.utils.PersistTool
import com.syrivik.student.utils.clickOnce
import com.syrivik.student.utils.sendMsg
import kotlinx.android.synthetic.main.activity_register.*
import kotlinx.coroutines.Job
import org.greenrobot.eventbus.EventBus

class RegisterActivity : ToolbarActivity() {
    /**
     * Holds the Job that sendMsg returns for tv_msg; each successful send replaces it.
     */
    private var countdownJob: Job? = null

    override fun getContentLayoutId(): Int = R.layout.activity_register

    @SuppressLint("SetTextI18n")
    override fun initData() {
        super.initData()
        tv_tel.text = "发送短信验证码至" + LoginGuideActivity.tel
    }

    @SuppressLint("CheckResult")
    override fun setListener() {
        super.setListener()
        tv_msg.clickOnce().subscribe {
            onSendMsgClick()
        }
        stv_register.clickOnce().subscribe {
            checkRegisterInfo()
        }

        tv_switch.clickOnce().subscribe {
            finish()
        }
    }

    private fun onSendMsgClick() {
        // Blocks the request when the guide screen left no phone number; there is no local format
        // check beyond emptiness.
        if (LoginGuideActivity.tel.isEmpty()) {
            Toast.makeText(this, getString(R.string.tel_not_empty), Toast.LENGTH_SHORT).show()
            return
        }
        sendMsgCode(LoginGuideActivity.tel)
    }

    private fun sendMsgCode(tel: String) {
        MyApp.zdApi.sendVerifyCode(tel).subscribe({

            if (it.isSuccess) {
                Toast.makeText(this@RegisterActivity, getString(R.string.send_msg_success), Toast.LENGTH_SHORT).show()
                // et_msg is enabled only here, so checkRegisterInfo reads its enabled state as
                // proof that a code was sent.
                countdownJob = sendMsg(tv_msg)
                et_msg.isEnabled = true
                et_msg.requestFocus()
            } else {
                Toast.makeText(this@RegisterActivity, getString(R.string.send_msg_fail), Toast.LENGTH_SHORT).show()
            }
        }, {
            Toast.makeText(this@RegisterActivity, getString(R.string.send_msg_fail), Toast.LENGTH_SHORT).show()
        })
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so the user sees one toast at a
     * time.
     */
    private fun checkRegisterInfo() {
        val nick = et_nick.text.toString()
        val msg = et_msg.text.toString()
        val psd = et_psd.text.toString()
        if (nick.isEmpty()) {
            Toast.makeText(this, getString(R.string.input_nickname), Toast.LENGTH_SHORT).show()
            return
        }
        // A nickname of 8 characters passes, while 9 is rejected.
        if (nick.length > 8) {
            Toast.makeText(this, getString(R.string.nick_length_less_than_eight), Toast.LENGTH_SHORT).show()
            return
        }
        if (!et_msg.isEnabled) {
            Toast.makeText(this, getString(R.string.click_send_msg), Toast.LENGTH_SHORT).show()
            return
        }
        // A code of 4 or more characters passes; the real check is left to the server.
        if (msg.length < 4 || msg.isEmpty()) {
            Toast.makeText(this, getString(R.string.input_four_code), Toast.LENGTH_SHORT).show()
            return
        }
        if (psd.isEmpty()) {
            Toast.makeText(this, getString(R.string.input_password), Toast.LENGTH_SHORT).show()
            return
        }
        if (psd.contains(" ")) {
            Toast.makeText(this, getString(R.string.password_contain_space), Toast.LENGTH_SHORT).show()
            return
        }
        // Together with the next check, this allows lengths from 6 to 16 inclusive, so 6 and 16
        // pass while 5 and 17 fail.
        if (psd.length < 6) {
            Toast.makeText(this, getString(R.string.password_less_than_six), Toast.LENGTH_SHORT).show()
            return
        }
        if (psd.length > 16) {
            Toast.makeText(this, getString(R.string.password_more_than_sixteen), Toast.LENGTH_SHORT).show()
            return
        }
        // the password must consist of non-Chinese characters only
        val pattern = "[^\\u4e00-\\u9fa5]+".toRegex()
        // matches needs the whole string to fit, so "abc123" passes, but one character in the
        // excluded range anywhere fails it.
        if (!psd.matches(pattern)) {
            Toast.makeText(this, getString(R.string.password_contain_chinese), Toast.LENGTH_SHORT).show()
            return
        }
        register(nick, psd, msg)
    }

    private fun register(name: String, password: String,
                         code: String) {
        val request = RegisterModel(LoginGuideActivity.tel, password, code, name = name)
        // The request is only sent if RegisterModel.isComplete accepts it.
        if (request.isComplete()) {
            submitRegistration(request)
        } else {
            Toast.makeText(this, "请完善注册信息", Toast.LENGTH_SHORT).show()
        }
    }

    private fun submitRegistration(request: RegisterModel) {
        MyApp.zdApi.registerUser(request).subscribe({
            if (it.isSuccess) {
                onRegisterSuccess(it.data)
            } else {
                // Server rejections show the server's own rspInf text, not a fixed string.
                Toast.makeText(this@RegisterActivity, it.rspInf, Toast.LENGTH_SHORT).show()
            }
        }, {
            Toast.makeText(this@RegisterActivity, "注册失败", Toast.LENGTH_SHORT).show()
        })
    }

    private fun onRegisterSuccess(card: UserCard) {
        val userInfo = UserInfo()
        // Wraps the card's info in a UserInfo, the form LoginPreferences stores.
        userInfo.value = card.info
        onSuccess(userInfo, card.sid)
    }

    private fun onSuccess(info: UserInfo, sid: String) {
        Toast.makeText(this, "注册成功", Toast.LENGTH_SHORT).show()
        // User and token are stored before the heartbeat starts and the event post, so both see
        // the new login.
        LoginPreferences.putUserLogin(info)
        LoginPreferences.putToken(sid)
        signPrivacy()
        MyApp.startIntervalAction()
        EventBus.getDefault().post(LoginSuccessEvent())
        // Also closes the guide screen that opened this one, so neither login screen stays open
        // after success.
        LoginGuideActivity.itSelf.finish()
        finish()
    }


    private fun signPrivacy() {
        // The privacy request is sent only when the stored flag is true; its result is only logged
        // and does not affect the login.
        val isSignPrivacy = PersistTool.getBoolean(Constant.IS_SIGN_PRIVACY, false)
        if (isSignPrivacy) {
            MyApp.zdApi.signPrivacy().subscribe({
                Log.d("MainActivity", it.rspCd)
            }, {
                Log.d("MainActivity", it.message.toString())
            })
        }
    }
}
