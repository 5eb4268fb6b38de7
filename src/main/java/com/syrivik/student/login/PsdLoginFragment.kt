/*
 * Password login screen. The phone number is pre-filled and locked, the user enters a password,
 * and tapping login validates both before calling the login API. onAttach must run first, because
 * it casts the host to AccountTrigger for the message-login link and to AccountActivity for a
 * successful login. The forgot-password link opens ForgetPsdActivity.
 */
package com.syrivik.student.login

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.animation.Animation
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import com.coorchice.library.SuperTextView
import com.syrivik.student.R
import com.syrivik.student.animation.FlipAnimation
import com.syrivik.student.app.MyApp
import com.syrivik.student.model.api.account.LoginModel
import com.syrivik.student.ui.activity.account.AccountActivity
import com.syrivik.student.ui.activity.account.ForgetPsdActivity
import com.syrivik.student.ui.activity.account.LoginGuideActivity
import com.syrivik.student.utils.clickOnce
import com.syrivik.student.widet.EditText.ClearableEditText
import org.jetbrains.anko.find
import org.jetbrains.anko.support.v4.startActivity
import org.jetbrains.anko.support.v4.toast

/**
 * Description: 密码登录
 */
@SuppressLint("CheckResult")
class PsdLoginFragment : com.syrivik.student.base.Fragment() {

    private lateinit var mEtTel: ClearableEditText
    private lateinit var mEtPsd: AppCompatEditText
    private lateinit var mStvLogin: SuperTextView
    private lateinit var mTvMsgLogin: TextView
    private lateinit var mTvForgetPsd: TextView

    private lateinit var mAccountTrigger: AccountTrigger
    private lateinit var mActivity: AccountActivity

    override fun getContentLayoutId(): Int {
        return R.layout.fragment_psd_login
    }

    override fun initWidget(root: View) {
        super.initWidget(root)
        mEtTel = root.find(R.id.et_tel)
        mEtPsd = root.find(R.id.et_psd)
        mStvLogin = root.find(R.id.stv_login)
        mTvMsgLogin = root.find(R.id.tv_msg_login)
        mTvForgetPsd = root.find(R.id.tv_forget_psd)
    }

    override fun initData() {
        super.initData()
        // The number is taken from LoginGuideActivity and the field is disabled, so it cannot be
        // changed here.
        mEtTel.setText(LoginGuideActivity.tel)
        mEtTel.isEnabled = false
    }

    override fun setListener() {
        super.setListener()
        mTvMsgLogin.setOnClickListener { mAccountTrigger.switchLoginStyle() }
        mStvLogin.clickOnce().subscribe {
            validateAndLogin()
        }
        mTvForgetPsd.clickOnce().subscribe {
            startActivity<ForgetPsdActivity>()
        }
    }

    private fun validateAndLogin() {
        val tel = mEtTel.text.toString()
        val psd = mEtPsd.text.toString()
        // Checks run in order, and only the first failure is toasted. An 11-digit number must
        // start with a listed prefix such as 13x or 189. A 12-digit string passes the length check
        // but fails the regex, which fixes the length at exactly 11.
        when {
            tel.isEmpty() -> {
                toast(getString(R.string.input_tel))
            }
            tel.length < 11 -> {
                toast(getString(R.string.input_eleven_tel_no))
            }
            !tel.matches("^(13[0-9]|14[579]|15[0-3,5-9]|16[6]|17[0135678]|18[0-9]|19[89])\\d{8}$".toRegex()) -> {
                toast(getString(R.string.tel_rex_not_match))
            }
            psd.isEmpty() -> {
                toast(getString(R.string.input_password))
            }
            psd.contains(" ") -> {
                toast(getString(R.string.password_contain_space))
            }
            psd.length < 6 -> {
                toast(getString(R.string.password_less_than_six))
            }
            !psd.matches("[^\\u4e00-\\u9fa5]+".toRegex()) -> {
                toast(getString(R.string.password_contain_chinese))
            }
            else -> {
                login(tel, psd)
            }
        }
    }

    private fun login(tel: String, psd: String) {
        val model = LoginModel(tel, psd)
        // When isComplete() is false, no request is sent and nothing is shown to the user.
        if (model.isComplete()) {
            MyApp.zdApi
                .login(model)
                .subscribe({
                    if (it.isSuccess()) {
                        // The response may arrive after the fragment is detached, so the activity
                        // is told of success only while the fragment is still added.
                        if (isAdded) {
                            mActivity.onMsgLoginSuccess(it.data)
                        }
                    } else {
                        toast(it.rspInf)
                    }
                }) {
                    // Any error from the request stream shows one fixed message instead of
                    // details.
                    toast("登录失败")
                }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Both casts throw ClassCastException unless the host is an AccountActivity that
        // implements AccountTrigger.
        mAccountTrigger = context as AccountTrigger
        mActivity = context as AccountActivity
    }

    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        // Uses FlipAnimation in the UP direction with 400, whether entering or leaving.
        return FlipAnimation.create(FlipAnimation.UP, enter, 400)
    }
}
