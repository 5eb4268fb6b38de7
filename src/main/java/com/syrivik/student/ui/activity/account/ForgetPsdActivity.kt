/*
 * Screen for resetting or changing a password with an SMS code. The phone number is taken from
 * LoginGuideActivity.tel, or else from stored user info, and shown in a locked field. Sending a
 * code starts a countdown and unlocks the code field, and onUpdateClick later treats that unlocked
 * field as proof a code was sent. A valid submission calls updatePassword. In update mode a
 * success also logs the user out and opens MainActivity. Both modes then post PasswordUpdatedEvent
 * and finish.
 */
package com.syrivik.student.ui.activity.account

import android.annotation.SuppressLint
import android.widget.Toast

import com.syrivik.student.PasswordUpdatedEvent
import com.syrivik.student.R
import com.syrivik.student.TabPageEvent
import com.syrivik.student.app.MyApp
import com.syrivik.student.base.ToolbarActivity
import com.syrivik.student.model.api.account.UpdatePsdModel
import com.syrivik.student.ui.activity.MainActivity
import com.syrivik.student.utils.LoginPreferences
import com.syrivik.student.utils.UserUtils
import com.syrivik.student.utils.clickOnce
import com.syrivik.student.utils.sendMsg
import com.syrivik.student.web.WebViewHelper

import kotlinx.android.synthetic.main.activity_forget_psd.*

import kotlinx.coroutines.Job

import org.greenrobot.eventbus.EventBus

import org.jetbrains.anko.startActivity

class ForgetPsdActivity : ToolbarActivity() {
    //判断是否是修改密码模式
    companion object {
        const val EXTRA_IS_UPDATE_PSD = "IS_UPDATE_PSD"
    }

    override fun getContentLayoutId() = R.layout.activity_forget_psd

    /**
     * Read from the intent in initWidget; chooses the success toast text and whether a success
     * logs the user out.
     */
    private var updatePsdMode = false

    override fun initWidget() {
        super.initWidget()
        updatePsdMode = intent.getBooleanExtra(EXTRA_IS_UPDATE_PSD, false)
        // The number cannot be edited; the tel property is filled when the activity is
        // constructed, so it is ready before initWidget runs.
        et_tel.isEnabled = false
        et_tel.setText(tel)
    }

    /**
     * The subscriptions returned by clickOnce are not kept, which is the result this lint
     * suppression covers.
     */
    @SuppressLint("CheckResult")
    override fun setListener() {
        super.setListener()
        tv_msg.clickOnce().subscribe {
            onSendMessageClick()
        }
        stv_submit.clickOnce().subscribe {
            onUpdateClick()
        }
    }

    //发送验证码按钮点击事件
    private fun onSendMessageClick() {
        val tel = et_tel.text.toString()
        //tel判空
        if (tel.isEmpty()) {
            Toast.makeText(this, getString(R.string.input_tel), Toast.LENGTH_SHORT).show()
            return
        }
        // Checking length before the pattern gives a clearer message, e.g. the 7 digits "1381234"
        // get the eleven-digit toast.
        if (tel.length < 11) {
            Toast.makeText(this, getString(R.string.input_eleven_tel_no), Toast.LENGTH_SHORT).show()
            return
        }
        //匹配不符合
        val telRegex = "^(13[0-9]|14[579]|15[0-3,5-9]|16[6]|17[0135678]|18[0-9]|19[89])\\d{8}$"
        if (!telRegex.toRegex().matches(tel)) {

            Toast.makeText(this, getString(R.string.tel_rex_not_match), Toast.LENGTH_SHORT).show()
            return
        }
        // The request sends the tel property, not the text just validated; the two match only
        // because the field is locked to that property.
        sendMsg()
    }

    private var countdownJob: Job? = null

    /**
     * Prefers the number held by LoginGuideActivity and falls back to the saved user's phone,
     * which may be null.
     */
    private var tel: String? = if (LoginGuideActivity.tel.isEmpty()) {
        //如果tel为空,尝试从本地获取
        //如果登录了，本地存储了用户信息，获取手机号
        //从用户信息中获取手机号
        UserUtils.getUserInfo()?.phone
    } else LoginGuideActivity.tel

    private fun sendMsg() {
        //发送验证码接口调用
        MyApp.zdApi.sendVerifyCode(tel).subscribe({
            if (it.isSuccess) {
                Toast.makeText(this, getString(R.string.send_msg_success), Toast.LENGTH_SHORT).show()
                // This one-argument call resolves to the imported sendMsg utility, not this
                // method; its Job is kept so onDestroy can cancel it.
                countdownJob = sendMsg(tv_msg)
                // Unlocking the code field is the only record that a code was sent.
                et_msg.isEnabled = true
                et_msg.requestFocus()

            } else {
                Toast.makeText(this, getString(R.string.send_msg_fail), Toast.LENGTH_SHORT).show()
            }
        }, {
            Toast.makeText(this, getString(R.string.send_msg_fail), Toast.LENGTH_SHORT).show()
        })

    }

    private fun onUpdateClick() {
        val tel = et_tel.text.toString()
        val code = et_msg.text.toString()
        val psd = et_psd.text.toString()
        val confirmPsd = et_confirm_psd.text.toString()

        //tel判空
        if (tel.isEmpty()) {
            Toast.makeText(this, getString(R.string.input_tel), Toast.LENGTH_SHORT).show()
            return
        }
        //匹配不符合
        val telRegex = "^(13[0-9]|14[579]|15[0-3,5-9]|16[6]|17[0135678]|18[0-9]|19[89])\\d{8}$"
        if (!telRegex.toRegex().matches(tel)) {
            Toast.makeText(this, getString(R.string.tel_rex_not_match), Toast.LENGTH_SHORT).show()
            return
        }
        //判断是否发送验证码
        if (!et_msg.isEnabled) {
            Toast.makeText(this, getString(R.string.click_send_msg), Toast.LENGTH_SHORT).show()
            return
        }
        // The length test already rejects empty input: "123" fails, "1234" passes.
        if (code.length < 4 || code.isEmpty()) {
            Toast.makeText(this, getString(R.string.input_four_code), Toast.LENGTH_SHORT).show()
            return
        }
        if (psd.isEmpty()) {
            Toast.makeText(this, getString(R.string.input_password), Toast.LENGTH_SHORT).show()
            return
        }
        //判断空格
        if (psd.contains(" ")) {
            Toast.makeText(this, getString(R.string.password_contain_space), Toast.LENGTH_SHORT).show()
            return
        }
        //判断长度
        if (psd.length < 6) {
            Toast.makeText(this, getString(R.string.password_less_than_six), Toast.LENGTH_SHORT).show()
            return
        }
        if (psd.length > 16) {
            Toast.makeText(this, getString(R.string.password_more_than_sixteen), Toast.LENGTH_SHORT).show()
            return
        }
        //判断中文
        val chinese = "[^\\u4e00-\\u9fa5]+"
        if (!chinese.toRegex().matches(psd)) {
            input_psd.error = getString(R.string.password_contain_chinese)
            return
        }
        //确认密码不能为空
        if (confirmPsd.isEmpty()) {
            Toast.makeText(this, getString(R.string.input_password), Toast.LENGTH_SHORT).show()
            return
        }

        //判断两个密码一不一样
        if (confirmPsd != psd) {
            Toast.makeText(this, getString(R.string.password_not_same), Toast.LENGTH_SHORT).show()
            return
        }
        //修改密码
        updatePsd(UpdatePsdModel(tel, code, psd))
    }

    private fun updatePsd(model: UpdatePsdModel) {
        // If the model reports itself incomplete, nothing is sent and no message is shown.
        if (!model.isComplete) return
        MyApp.zdApi.updatePassword(model).subscribe({
            if (it.isSuccess) {

                Toast.makeText(this, if (updatePsdMode) "密码修改成功" else "密码找回成功", Toast.LENGTH_SHORT).show()
                //如果是修改密码模式，则清除登录信息，打开主页
                if (updatePsdMode) {
                    LoginPreferences.clearLoginInfo()
                    WebViewHelper.clearCookies()
                    this.startActivity<MainActivity>()
                    EventBus.getDefault().post(TabPageEvent(0, ""))
                }
                // Posted in both modes so listeners learn the password changed.
                EventBus.getDefault().post(PasswordUpdatedEvent())
                this@ForgetPsdActivity.finish()
            } else {
                // Shows the server's own failure text.
                Toast.makeText(this, it.rspInf, Toast.LENGTH_SHORT).show()
            }


        }, {
            Toast.makeText(this, "密码修改失败" + it.message, Toast.LENGTH_SHORT).show()
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the countdown so it does not keep running after the activity is gone.
        countdownJob?.cancel()
    }
}
