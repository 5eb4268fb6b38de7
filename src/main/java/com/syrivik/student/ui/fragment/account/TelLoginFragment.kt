/*
 * Runs a sign-in form that uses a phone number and an SMS code. initWidget binds the views,
 * initData fills in the number, and setListener wires up focus validation and the click handlers.
 * Tapping the code button checks the number and asks the server for a code; only a successful
 * reply enables the code field, and onLoginClick relies on that. A successful login hands the
 * returned data to the host AccountActivity. Network subscriptions are collected and cleared, and
 * the code-button Job is cancelled, in onDetach.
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
import com.syrivik.student.app.MyApp
import com.syrivik.student.base.Fragment
import com.syrivik.student.login.AccountTrigger
import com.syrivik.student.model.card.BaseCard
import com.syrivik.student.ui.activity.account.AccountActivity
import com.syrivik.student.ui.activity.account.LoginGuideActivity
import com.syrivik.student.utils.clickOnce
import com.syrivik.student.utils.sendMsg
import com.syrivik.student.utils.showError
import com.syrivik.student.widet.EditText.ClearableEditText

import kotlinx.coroutines.Job
import rx.subscriptions.CompositeSubscription

class TelLoginFragment : Fragment() {

    //登录按钮
    private lateinit var mStvLogin: SuperTextView
    //获取验证码按钮
    private lateinit var mTvMsg: TextView
    //密码登录按钮
    private lateinit var mTvPsdLogin: TextView

    private lateinit var mInputTel: TextInputLayout
    private lateinit var mInputMsg: TextInputLayout
    private lateinit var mEtTel: ClearableEditText
    private lateinit var mEtMsg: AppCompatEditText

    /**
     * Assigned in onAttach from the host context, so it is usable from then until detach.
     */
    private lateinit var mAccountTrigger: AccountTrigger

    private lateinit var mActivity: AccountActivity

    /**
     * Job returned by sendMsg for the code button; it is kept so onDetach can cancel it.
     */
    private var mMsgJob: Job? = null
    /**
     * Collects every server call made here, so that one clear() in onDetach drops them all.
     */
    private val mSubscriptions = CompositeSubscription()

    override fun getContentLayoutId(): Int = R.layout.fragment_tel_login

    override fun initWidget(root: View) {
        super.initWidget(root)
        mInputTel = root.findViewById(R.id.input_tel)
        mEtTel = root.findViewById(R.id.et_tel)
        mInputMsg = root.findViewById(R.id.input_msg)
        mEtMsg = root.findViewById(R.id.et_msg)

        mTvMsg = root.findViewById(R.id.tv_msg)
        mStvLogin = root.findViewById(R.id.stv_login)
        mTvPsdLogin = root.findViewById(R.id.tv_psd_login)
    }

    override fun initData() {
        super.initData()
        // The number comes from LoginGuideActivity.tel and is locked, so it cannot be edited here.
        mEtTel.setText(LoginGuideActivity.tel)
        mEtTel.isEnabled = false
    }

    override fun setListener() {
        super.setListener()
        mEtTel.setOnFocusChangeListener { _, hasFocus ->
            onEtTelFocus(hasFocus)
        }
        mEtMsg.setOnFocusChangeListener { _, hasFocus ->
            onEtMsgFocus(hasFocus)
        }

        // Starts the login checks. The result reaches the server only if every check passes.
        mStvLogin.clickOnce()
                .subscribe {
                    onLoginClick()
                }

        mTvMsg.clickOnce()
                .subscribe {
                    onSendMsgClick()
                }

        mTvPsdLogin.setOnClickListener {
            mAccountTrigger.switchLoginStyle()
        }
    }

    /**
     * An empty number gets a toast rather than a field error. A number longer than 11 characters
     * passes the length check but fails the anchored regex.
     */
    private fun onSendMsgClick() {
        val tel = mEtTel.text.toString()
        if (tel.isEmpty()) {
            Toast.makeText(requireActivity(), getString(R.string.tel_not_empty), Toast.LENGTH_SHORT).show()
            return
        }

        if (tel.length < 11) {
            mInputTel.showError(getString(R.string.input_eleven_tel_no))
            return
        }

        //正则
        val regEx = "^(13[0-9]|14[579]|15[0-3,5-9]|16[6]|17[0135678]|18[0-9]|19[89])\\d{8}$"
        // For example, "13812345678" matches: "13", then "8" for [0-9], then eight digits.
        // "12812345678" fails because the second digit "2" is in no branch.
        if (!Regex(regEx).matches(tel)) {
            mInputTel.showError(getString(R.string.tel_rex_not_match))
            return
        }

        sendMsgCode(tel)
    }

    /**
     * Success and failure are judged by rspCd. A non-success reply and a thrown error both show
     * the same fail toast, and the code field stays as it was.
     */
    private fun sendMsgCode(tel: String) {
        MyApp.zdApi.sendVerifyCode(tel)
                .subscribe({
                    if (BaseCard.SUCCESS == it.rspCd) {
                        Toast.makeText(requireActivity(), getString(R.string.send_msg_success), Toast.LENGTH_SHORT).show()
                        mMsgJob = sendMsg(mTvMsg)
                        // Enabling the code field is the signal that onLoginClick checks before
                        // allowing a login.
                        mEtMsg.isEnabled = true
                        mEtMsg.requestFocus()
                    } else {
                        Toast.makeText(requireActivity(), getString(R.string.send_msg_fail), Toast.LENGTH_SHORT).show()
                    }
                }, {
                    Toast.makeText(requireActivity(), getString(R.string.send_msg_fail), Toast.LENGTH_SHORT).show()
                }).also { mSubscriptions.add(it) }
    }

    private fun onLoginClick() {
        val tel = mEtTel.text.toString()
        val msg = mEtMsg.text.toString()
        if (tel.isEmpty()) {
            mInputTel.showError(getString(R.string.input_tel))
            return
        }

        if (tel.length < 11) {
            mInputTel.showError(getString(R.string.input_eleven_tel_no))
            return
        }

        //正则
        val regEx = "^(13[0-9]|14[579]|15[0-3,5-9]|16[6]|17[0135678]|18[0-9]|19[89])\\d{8}$"
        if (!Regex(regEx).matches(tel)) {
            mInputTel.showError(getString(R.string.tel_rex_not_match))
            return
        }

        // In this code only sendMsgCode enables this field, so a login cannot go ahead until a
        // code was sent successfully.
        if (!mEtMsg.isEnabled) {
            Toast.makeText(requireActivity(), getString(R.string.click_send_msg), Toast.LENGTH_SHORT).show()
            return
        }

        if (msg.isEmpty()) {
            mInputMsg.showError(getString(R.string.input_msg))
            return
        }

        // Codes of four or more characters pass. Anything longer is left for the server to reject.
        if (msg.length < 4) {
            mInputMsg.showError(getString(R.string.input_four_code))
            return
        }

        // Clears any errors left over from earlier checks before the final test.
        mInputTel.isErrorEnabled = false
        mInputMsg.isErrorEnabled = false

        // login is called only if neither layout reports error text after the reset.
        if (mInputTel.error.isNullOrEmpty()) {
            if (mInputMsg.error.isNullOrEmpty()) {
                login(tel, msg)
            }
        }
    }

    /**
     * A success reply passes its non-null data to the activity. A server refusal shows the
     * server's rspInf text, and a thrown error shows a fixed message.
     */
    private fun login(tel: String, msg: String) {
        MyApp.zdApi
                .loginByMsg(tel, msg)
                .subscribe({
                    if (BaseCard.SUCCESS == it.rspCd) {
                        mActivity.onMsgLoginSuccess(it.data!!)
                    } else {
                        Toast.makeText(requireActivity(), it.rspInf, Toast.LENGTH_SHORT).show()
                    }
                }, {
                    Toast.makeText(requireActivity(), "登录失败", Toast.LENGTH_SHORT).show()
                }).also { mSubscriptions.add(it) }
    }

    /**
     * Gaining focus clears the error. Losing focus applies the same empty and minimum-length rules
     * as onLoginClick, but only sets error text and starts no request.
     */
    private fun onEtMsgFocus(hasFocus: Boolean) {
        val msg = mEtMsg.text.toString()
        if (hasFocus) {
            mInputMsg.isErrorEnabled = false
        } else {
            if (msg.isEmpty()) {
                mInputMsg.error = getString(R.string.input_msg)
            } else {
                if (msg.length < 4) {
                    mInputMsg.error = getString(R.string.input_four_code)
                } else {
                    mInputMsg.isErrorEnabled = false
                }
            }

        }
    }

    /**
     * Uses the same checks and order as onSendMsgClick, except that an empty number shows a field
     * error here instead of a toast.
     */
    private fun onEtTelFocus(hasFocus: Boolean) {
        val tel = mEtTel.text.toString()
        if (hasFocus) {
            mInputTel.isErrorEnabled = false
        } else {
            if (tel.isEmpty()) {
                mInputTel.error = getString(R.string.input_tel)
            } else {
                if (tel.length < 11) {
                    mInputTel.error = getString(R.string.input_eleven_tel_no)
                } else {
                    //正则
                    val regEx = "^(13[0-9]|14[579]|15[0-3,5-9]|16[6]|17[0135678]|18[0-9]|19[89])\\d{8}$"
                    if (!Regex(regEx).matches(tel)) {
                        mInputTel.error = getString(R.string.tel_rex_not_match)
                    } else {
                        mInputTel.isErrorEnabled = false
                    }
                }
            }

        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must be both an AccountTrigger and an AccountActivity, or these casts throw a
        // ClassCastException.
        mAccountTrigger = context as AccountTrigger
        mActivity = context as AccountActivity
    }

    override fun onDetach() {
        super.onDetach()
        // Dropping the subscriptions keeps late callbacks from calling requireActivity, which
        // throws once the fragment is detached. The code button's text and enabled state are then
        // restored for the next attach.
        mMsgJob?.cancel()
        mSubscriptions.clear()
        mTvMsg.text = "获取验证码"
        mTvMsg.isEnabled = true
    }

    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        // Uses the same upward cube animation, 400 ms long, for both entering and leaving, and
        // ignores nextAnim.
        return CubeAnimation.create(CubeAnimation.UP, enter, 400L)
    }
}
