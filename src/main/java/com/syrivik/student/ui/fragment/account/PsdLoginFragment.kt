/*
 * Runs a password login screen for a phone number passed in from LoginGuideActivity.tel, which is
 * shown in a locked field. Phone and password are checked when either field loses focus, and
 * checked again in the same order when login is clicked. Only then are they sent with
 * App.DeviceToken through MyApp.zdApi.userLogin. A success code hands the result to the hosting
 * AccountActivity, and any other outcome shows a toast. The view fields are lateinit and the host
 * references are set in onAttach, so both must be filled before initData, the listeners or a login
 * reply use them.
 */
package com.syrivik.student.ui.fragment.account

import android.content.Context
import android.view.View
import android.view.animation.Animation
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatEditText
import com.coorchice.library.SuperTextView
import com.google.android.material.textfield.TextInputLayout
import com.syrivik.student.R
import com.syrivik.student.animator.CubeAnimation
import com.syrivik.student.app.App
import com.syrivik.student.app.MyApp
import com.syrivik.student.base.BaseActivity
import com.syrivik.student.base.Fragment
import com.syrivik.student.login.AccountTrigger
import com.syrivik.student.ui.activity.account.AccountActivity
import com.syrivik.student.ui.activity.account.ForgetPsdActivity
import com.syrivik.student.ui.activity.account.LoginGuideActivity
import com.syrivik.student.utils.clickOnce
import com.syrivik.student.utils.showError
import com.syrivik.student.widet.EditText.ClearableEditText
import org.jetbrains.anko.internals.AnkoInternals
import org.json.JSONObject

class PsdLoginFragment : Fragment() {

    private lateinit var mInputTel: TextInputLayout
    private lateinit var mEtTel: ClearableEditText
    private lateinit var mInputPsd: TextInputLayout
    private lateinit var mEtPsd: AppCompatEditText
    private lateinit var mTvMsgLogin: TextView
    private lateinit var mTvForgetPsd: TextView
    private lateinit var mStvLogin: SuperTextView

    /**
     * Set in onAttach from the host context; the text-message login link calls it to switch login
     * style.
     */
    private lateinit var mAccountTrigger: AccountTrigger

    /**
     * The same host context cast to AccountActivity; it receives the result of a successful login.
     */
    private lateinit var mActivity: AccountActivity

    override fun getContentLayoutId(): Int = R.layout.fragment_psd_login_old

    override fun initWidget(root: View) {
        super.initWidget(root)
        // Binding happens here, so reading any of these fields before initWidget throws
        // UninitializedPropertyAccessException.
        mInputTel = root.findViewById(R.id.input_tel)
        mEtTel = root.findViewById(R.id.et_tel)
        mInputPsd = root.findViewById(R.id.input_psd)
        mEtPsd = root.findViewById(R.id.et_password)
        mStvLogin = root.findViewById(R.id.stv_login)
        mTvMsgLogin = root.findViewById(R.id.tv_msg_login)
        mTvForgetPsd = root.findViewById(R.id.tv_forget_psd)

    }

    override fun initData() {
        super.initData()

        //设置上一个页面传过来的手机号
        mEtTel.setText(LoginGuideActivity.tel)
        // The number comes from the previous screen and is locked against editing here.
        mEtTel.isEnabled = false
    }


    override fun setListener() {
        super.setListener()
        mEtTel.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus -> onEtTelFocus(hasFocus) }
        mEtPsd.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus -> onEtPsdFocus(hasFocus) }
        mTvMsgLogin.setOnClickListener {
            mAccountTrigger.switchLoginStyle()
        }
        mStvLogin.clickOnce().subscribe {
            onLoginClick()
        }
        mTvForgetPsd.clickOnce().subscribe {
            // Opens ForgetPsdActivity with an empty extras array.
            AnkoInternals.internalStartActivity(requireActivity(), ForgetPsdActivity::class.java, arrayOf())
        }
    }


    /**
     * Checks run in a fixed order and stop at the first failure, so only one error shows at a
     * time; for example, "1381234567" (10 chars) reports input_eleven_tel_no before the pattern is
     * tried.
     */
    private fun onLoginClick() {
        val tel = mEtTel.text.toString()
        val psd = mEtPsd.text.toString()
        if (tel.isEmpty()) {
            mInputTel.showError(getString(R.string.input_tel))
        } else if (tel.length < 11) {
            mInputTel.showError(getString(R.string.input_eleven_tel_no))
        } else if (!"^(13[0-9]|14[579]|15[0-3,5-9]|16[6]|17[0135678]|18[0-9]|19[89])\\d{8}\$".toRegex().matches(tel)) {
            mInputTel.showError(getString(R.string.tel_rex_not_match))
        } else if (psd.isEmpty()) {
            mInputPsd.showError(getString(R.string.input_password))
        } else if (psd.contains(" ")) {
            mInputPsd.showError(getString(R.string.password_contain_space))
        } else if (psd.length < 6) {
            mInputPsd.showError(getString(R.string.password_less_than_six))
        } else if (!"[^\\u4e00-\\u9fa5]+".toRegex().matches(psd)) {
            mInputPsd.showError(getString(R.string.password_contain_chinese))
        } else {
            // Both layouts are reset before the check below reads their error text, so login is
            // sent only when neither reports an error.
            mInputTel.isErrorEnabled = false
            mInputPsd.isErrorEnabled = false
            if (mInputTel.error.isNullOrEmpty() && mInputPsd.error.isNullOrEmpty()) {
                login(tel, psd)
            }
        }
    }


    /**
     * 登陆
     *
     * @param tel 手机号
     * @param psd 密码
     */
    private fun login(tel: String, psd: String) {
        // A reply whose code is not BaseActivity.STATE_SUCCESS shows the server's error message,
        // while a failed call shows a fixed failure toast.
        MyApp.zdApi.userLogin(getParamsToJson(tel, psd))
                .subscribe({ userResult ->
                    if (userResult.code == BaseActivity.STATE_SUCCESS) {
                         mActivity.onPsdLoginSuccess(userResult)
                    } else {
                        //登录错误
                        Toast.makeText(requireActivity(), userResult.error.message, Toast.LENGTH_SHORT).show()
                    }
                }, {
                    Toast.makeText(requireActivity(), "登录失败", Toast.LENGTH_SHORT).show()
                })
    }


    /**
     * Builds the request body with keys phone, password and deviceToken.
     */
    private fun getParamsToJson(mobile: String, password: String): JSONObject {
        val params = JSONObject()
        params.put("phone", mobile)
        params.put("password", password)
        params.put("deviceToken", App.DeviceToken)
        return params
    }

    /**
     * Uses the same rule order as onLoginClick but sets error directly; for example, "12 34"
     * reports the space rule before the length rule. Gaining focus clears the error.
     */
    private fun onEtPsdFocus(hasFocus: Boolean) {
        val psd = mEtPsd.text.toString()

        if (!hasFocus) {
            when {
                psd.isEmpty() -> mInputPsd.error = getString(R.string.input_password)
                psd.contains(" ") -> mInputPsd.error = getString(R.string.password_contain_space)
                psd.length < 6 -> mInputPsd.error = getString(R.string.password_less_than_six)
                !"[^\\u4e00-\\u9fa5]+".toRegex().matches(psd) -> mInputPsd.error = getString(R.string.password_contain_chinese)
                else -> mInputPsd.isErrorEnabled = false
            }
        } else {
            mInputPsd.isErrorEnabled = false
        }
    }

    /**
     * Mirrors the phone checks in onLoginClick on focus loss, and clears the error when the field
     * gains focus.
     */
    private fun onEtTelFocus(hasFocus: Boolean) {
        //电话号码合法性验证
        val tel = mEtTel.text.toString()
        if (!hasFocus) {
            when {
                tel.isEmpty() -> mInputTel.error = getString(R.string.input_tel)
                tel.length < 11 -> mInputTel.error = getString(R.string.input_eleven_tel_no)
                !"^(13[0-9]|14[579]|15[0-3,5-9]|16[6]|17[0135678]|18[0-9]|19[89])\\d{8}\$".toRegex()
                        .matches(tel) -> mInputTel.error = getString(R.string.tel_rex_not_match)
                else -> mInputTel.isErrorEnabled = false
            }
        } else {
            mInputTel.isErrorEnabled = false
        }
    }

    /**
     * Every transition uses the same upward cube animation with duration 400, whatever transit and
     * nextAnim are.
     */
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? =
            CubeAnimation.create(CubeAnimation.UP, enter, 400)


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Both casts use the same context, so a host that is not both an AccountTrigger and an
        // AccountActivity throws ClassCastException at attach.
        mAccountTrigger = context as AccountTrigger
        mActivity = context as AccountActivity
    }
}
