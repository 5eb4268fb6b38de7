/*
 * Logs in with a phone number and an SMS verification code. The number comes prefilled from
 * LoginGuideActivity and is locked. The user first requests a code, which enables the code field,
 * then submits both to loginByMsg. Both requests check the number the same way first, and each
 * RxJava subscription goes into one CompositeSubscription. onAttach must bind the host before any
 * click arrives, and onDetach cancels pending work and resets the send-code label.
 */
package com.syrivik.student.login

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.animation.Animation
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatEditText
import com.coorchice.library.SuperTextView
import com.syrivik.student.R
import com.syrivik.student.animation.FlipAnimation
import com.syrivik.student.app.MyApp
import com.syrivik.student.base.Fragment
import com.syrivik.student.ui.activity.account.AccountActivity
import com.syrivik.student.ui.activity.account.LoginGuideActivity
import com.syrivik.student.utils.clickOnce
import com.syrivik.student.utils.sendMsg
import com.syrivik.student.widet.EditText.ClearableEditText
import kotlinx.coroutines.Job
import rx.functions.Action1
import rx.subscriptions.CompositeSubscription

/**
 * Suppresses the lint warning about the unused results of subscribe in setListener.
 */
@SuppressLint("CheckResult")
class TelLoginFragment : Fragment() {

    private lateinit var mEtTel: ClearableEditText
    private lateinit var mEtMsg: AppCompatEditText
    private lateinit var mTvMsg: TextView
    private lateinit var mStvLogin: SuperTextView
    private lateinit var mTvPsdLogin: TextView

    private lateinit var mAccountTrigger: AccountTrigger
    private lateinit var mActivity: AccountActivity
    /**
     * Holds the Job returned by sendMsg for the send-code label, so onDetach can cancel it.
     */
    private var mMsgJob: Job? = null
    /**
     * Collects every API subscription from sendMsgCode and login so onDetach can drop them
     * together.
     */
    private val mSubscriptions = CompositeSubscription()

    override fun getContentLayoutId(): Int = R.layout.fragment_tel_login

    override fun initWidget(root: View) {
        super.initWidget(root)
        mEtTel = root.findViewById(R.id.et_tel)
        mEtMsg = root.findViewById(R.id.et_msg)
        mTvMsg = root.findViewById(R.id.tv_msg)
        mStvLogin = root.findViewById(R.id.stv_login)
        mTvPsdLogin = root.findViewById(R.id.tv_psd_login)
        // The link to password login appears only when LoginGuideActivity.hasPassword is set.
        mTvPsdLogin.visibility = if (LoginGuideActivity.hasPassword) View.VISIBLE else View.GONE
    }

    override fun initData() {
        super.initData()
        mEtTel.setText(LoginGuideActivity.tel)
        // Locking the field means the checks in both click handlers always run on the prefilled
        // number.
        mEtTel.isEnabled = false
    }

    override fun setListener() {
        super.setListener()
        mStvLogin.clickOnce()
                .subscribe { onLoginClick() }
        mTvMsg.clickOnce()
                .subscribe { onSendMsgClick() }
        mTvPsdLogin.setOnClickListener {
            //切换密码登陆
            mAccountTrigger.switchLoginStyle()
        }
    }

    private fun onSendMsgClick() {

        val mobile = mEtTel.text.toString()
        when {
            mobile.isEmpty() -> {
                Toast.makeText(requireActivity(), getString(R.string.tel_not_empty), Toast.LENGTH_SHORT).show()
            }
            mobile.length < 11 -> {
                Toast.makeText(requireActivity(), getString(R.string.input_eleven_tel_no), Toast.LENGTH_SHORT).show()

            }
            // Requires exactly 11 digits: a listed three-digit prefix, then eight digits. For
            // example, "13812345678" passes as 13, 8, 12345678, while "12012345678" fails at the
            // prefix. Short input is already caught above with its own message, and longer input
            // fails here.
            !mobile.matches("^(13[0-9]|14[579]|15[0-3,5-9]|16[6]|17[0135678]|18[0-9]|19[89])\\d{8}\$".toRegex()) -> {
                Toast.makeText(requireActivity(), getString(R.string.tel_rex_not_match), Toast.LENGTH_SHORT).show()
            }
            else -> {
                sendMsgCode(mobile)
            }
        }
    }

    private fun sendMsgCode(mobile: String) {
        MyApp.zdApi
                .sendVerifyCode(mobile)
                .subscribe(Action1 {

                    if (it.isSuccess) {
                        Toast.makeText(requireActivity(), getString(R.string.send_msg_success), Toast.LENGTH_SHORT).show()
                        // mEtMsg is enabled here after a successful send, which is the state
                        // onLoginClick checks to know that a code was requested.
                        mMsgJob = sendMsg(mTvMsg)
                        mEtMsg.isEnabled = true
                        mEtMsg.requestFocus()
                    } else {
                        Toast.makeText(requireActivity(), getString(R.string.send_msg_fail), Toast.LENGTH_SHORT).show()
                    }

                }, Action1 {
                    // A network error shows the same failure toast as a rejected response.
                    Toast.makeText(requireActivity(), getString(R.string.send_msg_fail), Toast.LENGTH_SHORT).show()
                }).also { mSubscriptions.add(it) }
    }

    private fun onLoginClick() {
        val mobile = mEtTel.text.toString()
        val vCode = mEtMsg.text.toString()
        when {
            mobile.isEmpty() -> {
                Toast.makeText(requireActivity(), getString(R.string.input_tel), Toast.LENGTH_SHORT).show()
            }
            mobile.length < 11 -> {
                Toast.makeText(requireActivity(), getString(R.string.input_eleven_tel_no), Toast.LENGTH_SHORT).show()

            }
            !mobile.matches("^(13[0-9]|14[579]|15[0-3,5-9]|16[6]|17[0135678]|18[0-9]|19[89])\\d{8}\$".toRegex()) -> {
                Toast.makeText(requireActivity(), getString(R.string.tel_rex_not_match), Toast.LENGTH_SHORT).show()
            }
            // A disabled code field means no send has succeeded yet, so the user is asked to
            // request a code first.
            !mEtMsg.isEnabled -> {
                Toast.makeText(requireActivity(), getString(R.string.click_send_msg), Toast.LENGTH_SHORT).show()
            }
            vCode.isEmpty() -> {
                Toast.makeText(requireActivity(), getString(R.string.input_msg), Toast.LENGTH_SHORT).show()
            }
            // Only a minimum of four characters is checked; longer codes go on to login.
            vCode.length < 4 -> {
                Toast.makeText(requireActivity(), getString(R.string.input_four_code), Toast.LENGTH_SHORT).show()
            }
            else -> {
                login(mobile, vCode)
            }
        }
    }

    private fun login(mobile: String, vCode: String) {
        MyApp.zdApi
                .loginByMsg(mobile, vCode)
                .subscribe(Action1 {
                    if (it.isSuccess) {
                        // Skips the hand-off to the activity when the fragment is no longer
                        // attached.
                        if (isAdded) {
                            mActivity.onMsgLoginSuccess(it.data)
                        }
                    } else {
                        // Shows the server's rspInf message as it is.
                        Toast.makeText(requireActivity(), it.rspInf, Toast.LENGTH_SHORT).show()
                    }
                }, Action1 {
                    Toast.makeText(requireActivity(), "登录失败", Toast.LENGTH_SHORT).show()
                }).also { mSubscriptions.add(it) }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Both casts throw ClassCastException if the host does not implement AccountTrigger or is
        // not an AccountActivity.
        mAccountTrigger = context as AccountTrigger
        mActivity = context as AccountActivity
    }

    override fun onDetach() {
        super.onDetach()
        mMsgJob?.cancel()
        // Unsubscribing stops pending callbacks, which call requireActivity, from running after
        // detach. Using clear instead of unsubscribe leaves the composite usable if the fragment
        // is attached again.
        mSubscriptions.clear()
        //每次领取状态恢复
        mTvMsg.text = "获取验证码"
        mTvMsg.isEnabled = true
    }

    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        // Ignores nextAnim and uses an upward FlipAnimation for both entering and leaving.
        return FlipAnimation.create(FlipAnimation.UP, enter, 400)
    }
}
