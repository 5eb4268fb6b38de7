/*
 * Collects a phone number on the first login screen and routes the user according to the number's
 * registration status. The next button runs onNextClick's checks in order: empty, shorter than 11,
 * pattern, then the agreement box. Only when all pass does it call checkIsRegister. That call
 * stores the number and the password flag in the companion object, then opens AccountActivity with
 * a flag or RegisterActivity, depending on the server reply. Analytics sessions follow onResume
 * and onPause.
 */
package com.syrivik.student.ui.activity.account

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.widget.Toast
import com.umeng.analytics.MobclickAgent
import com.syrivik.student.R
import com.syrivik.student.app.MyApp
import com.syrivik.student.base.ToolbarActivity
import com.syrivik.student.model.card.account.RegisterStatusCard
import com.syrivik.student.ui.activity.web.WebActivity
import com.syrivik.student.utils.clickOnce
import kotlinx.android.synthetic.main.activity_login_guide.*
import org.jetbrains.anko.sdk27.coroutines.textChangedListener
import org.jetbrains.anko.startActivity

@SuppressLint("CheckResult")
class LoginGuideActivity : ToolbarActivity() {

    /**
     * These fields live in static scope, so they outlive any single instance: itSelf is assigned
     * in initWidget, and tel and hasPassword in checkIsRegister.
     */
    companion object {
        lateinit var itSelf: Activity
        var tel: String = ""
        var hasPassword: Boolean = true
    }

    override fun getContentLayoutId(): Int = R.layout.activity_login_guide

    override fun initWidget() {
        super.initWidget()
        itSelf = this
    }

    override fun setListener() {
        super.setListener()
        mToolbar.setNavigationOnClickListener {
            finish()
        }
        stv_next.clickOnce().subscribe {
            onNextClick()
        }
        // The button color only tracks whether the field is empty; whether the number is valid is
        // checked on click.
        et_tel.textChangedListener {
            onTextChanged { charSequence, _, _, _ ->
                stv_next.setSolid(Color.parseColor(if (charSequence.isNullOrEmpty()) {
                    "#CFCFCF"
                } else {
                    "#007AFF"
                }))
            }
        }

        tv_privacy.clickOnce().subscribe {
            WebActivity.start(this, "https://tutoring.example/h5/stu.html#/privacyProtocol", 0)
        }

        tv_service.clickOnce().subscribe {
            WebActivity.start(this, "https://tutoring.example/h5/stu.html#/protocol", 0)
        }
    }

    private fun onNextClick() {
        val tel = et_tel.text.toString()
        if (tel.isEmpty()) {
            Toast.makeText(this, getString(R.string.input_tel), Toast.LENGTH_SHORT).show()
        } else if (tel.length < 11) {
            Toast.makeText(this, getString(R.string.input_eleven_tel_no), Toast.LENGTH_SHORT).show()
        } else if (!Regex("^(13[0-9]|14[579]|15[0-3,5-9]|16[6]|17[0135678]|18[0-9]|19[89])\\d{8}\$").matches(tel)) {
            Toast.makeText(this, getString(R.string.tel_rex_not_match), Toast.LENGTH_SHORT).show()
        } else {
            if (!cb_agreement.isChecked){
                Toast.makeText(this,"请阅读并同意协议",Toast.LENGTH_SHORT).show()
            }else{
                checkIsRegister(tel)
            }

        }
    }

    private fun checkIsRegister(tel: String) {
        // Stored before the request, so tel changes even when the lookup fails.
        LoginGuideActivity.tel = tel
        MyApp.zdApi.checkRegisterStatus(tel).subscribe({
            val registerStatusCard: RegisterStatusCard? = it.data
            // Null data leaves hasPassword at its previous value, which starts as true.
            if (registerStatusCard != null) {
                hasPassword = registerStatusCard.isHasPassword
            }
            registerStatusCard?.also {
                // Registered with a password passes false in the extra, registered without one
                // passes true, and unregistered opens registration.
                when {
                    it.isRegistered && it.isHasPassword -> startActivity<AccountActivity>(
                        AccountActivity.MSG_LOGIN_EXTRA to false
                    )
                    it.isRegistered -> startActivity<AccountActivity>(AccountActivity.MSG_LOGIN_EXTRA to true)
                    else -> startActivity<RegisterActivity>()
                }
            } ?: Toast.makeText(this, "用户信息查询失败,请重试", Toast.LENGTH_SHORT)
                .show()
        }, {
            Toast.makeText(this, "用户信息查询失败,请重试" + it.message, Toast.LENGTH_SHORT).show()
        })
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }
}
