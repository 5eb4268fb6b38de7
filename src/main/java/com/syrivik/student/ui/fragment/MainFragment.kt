/*
 * Shows a home tab with an image banner and four text buttons, each filled and routed from server
 * data. initView binds the views and initViewStyle restyles the button labels. doBusiness starts
 * two independent requests: one fills the parallel banner image and link lists, the other stores
 * four grid beans and loads their icons. The click handlers read those beans to choose a login
 * screen, a web page or a native screen. A sticky RefreshClassItemInfoEvent reloads the grid data,
 * and onDetach unregisters from EventBus and clears pending requests.
 */
package com.syrivik.student.ui.fragment

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Log
import android.view.View
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.coorchice.library.SuperTextView
import com.syrivik.student.R
import com.syrivik.student.RefreshClassItemInfoEvent
import com.syrivik.student.base.BaseFragment
import com.syrivik.student.model.card.BaseCard
import com.syrivik.student.model.card.BookSubjectItemCard
import com.syrivik.student.ui.activity.OneToOneActivity
import com.syrivik.student.ui.activity.ZhuanTiKeActivity
import com.syrivik.student.ui.activity.account.LoginGuideActivity
import com.syrivik.student.ui.activity.web.WebActivity
import com.syrivik.student.utils.LoginPreferences
import com.syrivik.student.utils.clickOnce
import com.syrivik.student.utils.initBanner
import com.youth.banner.Banner
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.dip
import org.jetbrains.anko.sp
import org.jetbrains.anko.startActivity
import rx.subscriptions.CompositeSubscription

/*
 * Description: 首页Tab
 */
class MainFragment : BaseFragment(), AnkoLogger {
    /**
     * Assigned in initView; reading any of these views before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mBanner: Banner
    private lateinit var mStvOneToOne: SuperTextView
    private lateinit var mStvAnswer: SuperTextView
    private lateinit var mStvSubject: SuperTextView
    private lateinit var mStvReport: SuperTextView

    /**
     * Stay null until a grid response succeeds with exactly four items, so a click before then
     * sees no login rule and no URL.
     */
    private var mSubjectBean: BookSubjectItemCard.DataBean.HomeGridBean? = null
    private var mOneToOneBean: BookSubjectItemCard.DataBean.HomeGridBean? = null
    private var mAnswerBean: BookSubjectItemCard.DataBean.HomeGridBean? = null
    private var mReportBean: BookSubjectItemCard.DataBean.HomeGridBean? = null

    /**
     * Kept parallel by index, so banner position pos opens mBannerLinkUrls[pos].
     */
    private val mBannerImgUrls = arrayListOf<String>()
    private val mBannerLinkUrls = arrayListOf<String>()
    /**
     * Holds both network subscriptions so that onDetach can cancel them together.
     */
    private val mSubscriptions = CompositeSubscription()

    override fun bindLayout(): Int = R.layout.fragment_main_old

    override fun initView(view: View) {
        super.initView(view)
        mBanner = view.findViewById(R.id.banner)
        mStvOneToOne = view.findViewById(R.id.stv_one_to_one)
        mStvAnswer = view.findViewById(R.id.stv_answer)
        mStvSubject = view.findViewById(R.id.stv_subject)
        mStvReport = view.findViewById(R.id.stv_report)
    }

    override fun initViewStyle() {
        super.initViewStyle()
        initTextStyle()
    }

    /**
     * 设置按钮文字样式
     */
    private fun initTextStyle() {
        // The index splits each label: characters 0..index become bold, 15sp and dark, and
        // index..end become 13sp and grey, so the character at index falls in both ranges. The
        // text must have at least index+1 characters, or setSpan throws IndexOutOfBoundsException.
        setTextStyle(mStvOneToOne, 3)
        setTextStyle(mStvAnswer, 4)
        setTextStyle(mStvSubject, 3)
        setTextStyle(mStvReport, 4)
    }

    /**
     * The two requests run without any ordering between them, and either may finish first.
     */
    override fun doBusiness(mContext: Context) {
        getBannerList()
        getBookSubjectItemInfo()
    }

    override fun setListener() {
        super.setListener()
        mStvOneToOne.clickOnce().subscribe { onOneToOneClick() }
        mStvSubject.clickOnce().subscribe { onSubjectClick() }
        mStvAnswer.clickOnce().subscribe { onAnswerClick() }
        mStvReport.clickOnce().subscribe { onReportClick() }
        mBanner.setOnBannerListener { pos -> onBannerClick(pos) }
    }

    private fun onAnswerClick() {
        // A null bean means no login is needed, so the call goes on to openWebActivity with a null
        // URL, which shows a toast and refetches.
        if (isNeedLogin(mAnswerBean)) {
            requireActivity().startActivity<LoginGuideActivity>()
        } else {
            openWebActivity(mAnswerBean?.jumpUrl)
        }
    }

    private fun onReportClick() {
        // A null jumpUrl becomes "" so the !! cannot throw, and only values starting with "http"
        // (which includes https) open a web page.
        val finalJumpUrl = if (mReportBean?.jumpUrl == null) "" else mReportBean?.jumpUrl
        if (finalJumpUrl!!.isNotEmpty() && finalJumpUrl.startsWith("http")) {
            // context!! throws if the fragment is detached when the click arrives.
            WebActivity.start(context!!, finalJumpUrl, 0)
        } else {
            Toast.makeText(requireActivity(), "业务准备中,敬请期待！", Toast.LENGTH_SHORT).show()
        }
    }

    private fun onOneToOneClick() {
        if (isNeedLogin(mOneToOneBean)) {
            requireActivity().startActivity<LoginGuideActivity>()
        } else {
            OneToOneActivity.goStart(activity)
        }
    }

    private fun onSubjectClick() {
        // Follows the same URL rule as the report button, but a missing or non-http URL opens the
        // native ZhuanTiKeActivity instead of a toast.
        val finalJumpUrl = if (mSubjectBean?.jumpUrl == null) "" else mSubjectBean?.jumpUrl
        if (finalJumpUrl!!.isNotEmpty() && finalJumpUrl.startsWith("http")) {
            WebActivity.start(context!!, finalJumpUrl, 0)
        } else {
            ZhuanTiKeActivity.goStart(context)
        }
    }

    /**
     * 是否用户需要登录才能使用
     * @param bean BookSubjectItemCard.DataBean.HomeGridBean?
     * @return Boolean
     */
    private fun isNeedLogin(bean: BookSubjectItemCard.DataBean.HomeGridBean?): Boolean {
        // Login is required only when the bean has needLogin == 1 and no token is stored, for
        // example needLogin 1 with an empty token gives true.
        return if (bean != null) {
            bean.needLogin == 1 && LoginPreferences.getToken().isEmpty()
        } else {
            false
        }
    }

    private fun openWebActivity(url: String?) {
        // After the toast the grid data is fetched again, so a later click may find a URL.
        if (url.isNullOrEmpty()) {
            Toast.makeText(requireActivity(), "该功能暂时无法使用", Toast.LENGTH_SHORT).show()
            getBookSubjectItemInfo()
            return
        }
        // When the fragment has no context the launch is skipped; url!! is safe because the check
        // above returned on null.
        context?.run {
            WebActivity.start(this, url!!, 0)
        }
    }

    private fun onBannerClick(pos: Int) {
        // This guards against clicks before the first banner load. pos is assumed to be in range
        // because both lists are filled together.
        if (mBannerLinkUrls.size > 0) {
            WebActivity.start(context ?: return, mBannerLinkUrls[pos], 0)
        }
    }

    private fun getBannerList() {
        mSubscriptions.add(zdApi.getBannerList()
            .subscribe({ result ->
                when {
                    result.code == STATE_SUCCESS -> {
                        // Both lists are cleared before refilling so that repeated loads do not
                        // append duplicates.
                        mBannerImgUrls.clear()
                        mBannerLinkUrls.clear()
                        result.result.forEach { bean ->
                            mBannerImgUrls.add(bean.img)
                            mBannerLinkUrls.add(bean.url)
                        }
                        mBanner.initBanner(mBannerImgUrls)
                    }
                    // These three result codes clear the stored login info without showing any
                    // message.
                    result.code == 32 || result.code == 64 || result.code == 128 -> LoginPreferences.clearLoginInfo()
                    else -> Toast.makeText(requireActivity(), "数据请求出错", Toast.LENGTH_SHORT).show()
                }
            }, {
                Toast.makeText(requireActivity(), "数据请求出错", Toast.LENGTH_SHORT).show()
            }))
    }

    private fun getBookSubjectItemInfo() {
        mSubscriptions.add(zdApi.getBookSubjectItemInfo()
            .subscribe({ responseCard ->
                if (responseCard.rspCd == BaseCard.SESSION_INVALID) {
                    LoginPreferences.clearLoginInfo()
                } else if (responseCard.rspCd != BaseCard.SUCCESS) {
                    Log.e("MainFragment", "首页接口数据请求出错")
                } else {
                    // Only a four-item grid is applied, in the fixed order one-to-one, answer,
                    // subject, report. Any other size keeps the earlier beans and icons.
                    if (responseCard.data.homeGrid.size == 4) {
                        mOneToOneBean = responseCard.data.homeGrid[0]
                        mAnswerBean = responseCard.data.homeGrid[1]
                        mSubjectBean = responseCard.data.homeGrid[2]
                        mReportBean = responseCard.data.homeGrid[3]
                        setDrawableTop(mStvOneToOne, responseCard.data.homeGrid[0].imgUrl)
                        setDrawableTop(mStvAnswer, responseCard.data.homeGrid[1].imgUrl)
                        setDrawableTop(mStvSubject, responseCard.data.homeGrid[2].imgUrl)
                        setDrawableTop(mStvReport, responseCard.data.homeGrid[3].imgUrl)
                    }
                }
                // This runs for every successful response, whatever rspCd is, including the
                // SESSION_INVALID and error branches.
                if (!responseCard.data.isLogin) LoginPreferences.clearLoginInfo()
            }, {
                // Network failures here are only logged, unlike the banner request, which shows a
                // toast.
                Log.d("MainFragment", "首页接口报错" + it.message)
            }))
    }

    /**
     * 刷新班课列表
     * @param event RefreshClassItemInfoEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onEvent(event: RefreshClassItemInfoEvent) {
        getBookSubjectItemInfo()
    }

    private fun setTextStyle(view: SuperTextView, index: Int) {
        val stvText = view.text.toString()
        // sp() returns pixels, which matches AbsoluteSizeSpan's pixel unit when no dip flag is
        // given.
        val largeSize = view.context.sp(15)
        val smallSize = view.context.sp(13)
        val builder = SpannableStringBuilder(stvText)
        builder.setSpan(
            ForegroundColorSpan(
                Color.parseColor("#253238")
            ), 0, (index + 1), Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        builder.setSpan(
            ForegroundColorSpan(
                Color.parseColor("#607D8B")
            ), index, stvText.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        builder.setSpan(AbsoluteSizeSpan(largeSize), 0, (index + 1), Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        builder.setSpan(AbsoluteSizeSpan(smallSize), index, stvText.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        builder.setSpan(StyleSpan(Typeface.BOLD), 0, (index + 1), Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        view.text = builder
    }

    /**
     * 设置文本上图标
     * @param view SuperTextView
     * @param url String
     */
    private fun setDrawableTop(view: SuperTextView, url: String) {
        // Glide.with(view) ties the load to the view's lifecycle. The target keeps no size, so the
        // image loads at its original size before being scaled to the bounds below.
        Glide.with(view).load(url).into(object : SimpleTarget<Drawable>() {
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                // setCompoundDrawables draws nothing unless bounds are set, so the icon is fixed
                // to 56dp by 56dp here.
                resource.current.setBounds(
                    0,
                    0,
                    view.context.dip(56),
                    view.context.dip(56)
                )
                view.setCompoundDrawables(
                    null,
                    resource.current,
                    null,
                    null
                )
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration happens here, but unregistration happens in onDetach, so the two calls are
        // paired across different lifecycle callbacks.
        EventBus.getDefault().register(this)
    }

    override fun onDetach() {
        super.onDetach()
        EventBus.getDefault().unregister(this)
        // Clearing unsubscribes any request still pending, so its callbacks cannot reach the views
        // or requireActivity after detach.
        mSubscriptions.clear()
    }
}
