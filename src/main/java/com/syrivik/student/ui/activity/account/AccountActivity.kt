/*
 * Hosts the login screen, showing either the message login or the password login fragment in one
 * container and swapping between them on request. initData picks the first fragment from a boolean
 * intent extra, and switchLoginStyle flips between the two fragments while currentFragment records
 * which one is shown. Both success callbacks turn their result into a UserInfo and a sid and pass
 * them to one routine. That routine saves them, signs privacy if agreed, starts the interval
 * action, posts a LoginEvent and closes this screen and LoginGuideActivity.
 */
package com.syrivik.student.ui.activity.account

import android.util.Log
import android.widget.Toast
import com.syrivik.student.LoginEvent
import com.syrivik.student.R
import com.syrivik.student.app.MyApp
import com.syrivik.student.base.Fragment
import com.syrivik.student.base.ToolbarActivity
import com.syrivik.student.constant.Constant
import com.syrivik.student.model.UerLogin.UserInfo
import com.syrivik.student.model.UerLogin.UserResult
import com.syrivik.student.model.card.account.UserCard
import com.syrivik.student.login.AccountTrigger
import com.syrivik.student.login.PsdLoginFragment
import com.syrivik.student.login.TelLoginFragment
import com.syrivik.student.utils.LoginPreferences
import com.syrivik.student.utils.PersistTool
import org.greenrobot.eventbus.EventBus

class AccountActivity : ToolbarActivity(), AccountTrigger {

    /**
     * Set in initData before any switch, so switchLoginStyle can always compare it with
     * telLoginFragment.
     */
    private lateinit var currentFragment: Fragment

    companion object {
        const val MSG_LOGIN_EXTRA = "IS_MSG_LOGIN"
    }

    /**
     * Lazy, so each fragment is created once and reused, which lets switchLoginStyle compare
     * currentFragment against these same instances.
     */
    private val telLoginFragment by lazy { TelLoginFragment() }

    private val psdLoginFragment by lazy { PsdLoginFragment() }

    override fun getContentLayoutId(): Int {
        return R.layout.activity_account
    }

    override fun initData() {
        super.initData()
        val isMsgLogin = intent.getBooleanExtra(MSG_LOGIN_EXTRA, false)
        // A missing extra defaults to false, so the password login is shown first.
        currentFragment = if (isMsgLogin) telLoginFragment else psdLoginFragment
        supportFragmentManager.beginTransaction().add(R.id.lay_container, currentFragment).commit()
    }

    override fun setListener() {
        super.setListener()
        mToolbar.setNavigationOnClickListener {
            finish()
        }
    }

    override fun switchLoginStyle() {
        // Anything other than telLoginFragment leads to it: starting in password mode, the first
        // call shows tel, the second shows password again.
        val toFragment = if (currentFragment == telLoginFragment) psdLoginFragment else telLoginFragment
        replaceFragment(toFragment)
    }

    private fun replaceFragment(toFragment: Fragment) {
        currentFragment = toFragment
        supportFragmentManager.beginTransaction()
            .replace(R.id.lay_container, currentFragment)
            .commit()
    }

    /**
     * Message login returns a UserCard whose info is wrapped in a new UserInfo, so both login
     * paths hand onLoginSuccess the same type.
     */
    fun onMsgLoginSuccess(card: UserCard) {
        val userInfoCard = UserInfo()
        userInfoCard.value = card.info
        this.onLoginSuccess(userInfoCard, card.sid)
    }

    fun onPsdLoginSuccess(result: UserResult) {
        this.onLoginSuccess(result.result.info, result.result.sid)
    }

    private fun onLoginSuccess(card: UserInfo, sid: String) {
        Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show()
        LoginPreferences.putUserLogin(card)
        // The user and token are stored before the heartbeat starts and the LoginEvent post, so
        // anything reacting to them can read the new login.
        LoginPreferences.putToken(sid)
        checkPrivacy()
        MyApp.startIntervalAction()
        EventBus.getDefault().post(LoginEvent())
        // The guide screen is closed along with this one, so neither stays open after a successful
        // login.
        LoginGuideActivity.itSelf.finish()
        finish()
    }

    private fun checkPrivacy() {
        // The privacy agreement is sent only when it is signed. Its result or error
        // is only logged.
        when (PersistTool.getBoolean(Constant.IS_SIGN_PRIVACY, false)) {
            true -> {
                MyApp.zdApi.signPrivacy().subscribe(
                    { Log.d("MainActivity", it.rspCd) },
                    { Log.d("MainActivity", it.message.toString()) }
                )
            }
            false -> {}
        }
    }

    override fun onPause() {
        super.onPause()
        // The keyboard is hidden whenever the screen pauses, including when it finishes after
        // login.
        hideSoftKeyboard()
    }

}
