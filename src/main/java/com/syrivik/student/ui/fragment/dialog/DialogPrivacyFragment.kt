/*
 * Shows a privacy-consent dialog over a PrivacyActivity and reveals the host's view_mask while it
 * is attached. The content text comes from the PRIVACY_CONTENT argument or a string resource. In
 * both the content and the policy label, the span from the first 《 to the last 》 becomes a blue
 * link that closes the dialog. Agreeing calls the server's signPrivacy when a token exists, or
 * goes straight to the host's onAgreeClick when it does not. Declining only shows a toast and
 * leaves the dialog open.
 */
package com.syrivik.student.ui.fragment.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.coorchice.library.SuperTextView
import com.syrivik.student.R
import com.syrivik.student.app.MyApp
import com.syrivik.student.base.BaseDialogFragment
import com.syrivik.student.ui.activity.guide.PrivacyActivity
import com.syrivik.student.utils.UserUtils
import com.syrivik.student.utils.clickOnce

@SuppressLint("CheckResult")
class DialogPrivacyFragment : BaseDialogFragment() {

    private lateinit var mTvContent: TextView

    private lateinit var mText: TextView

    private lateinit var mTvPrivacy: TextView

    private lateinit var mStvDisagree: SuperTextView
    
    private lateinit var mStvAgree: SuperTextView

    private lateinit var mActivity: PrivacyActivity

    override fun onCreateView() = R.layout.dialog_privacy_fragment

    override fun initView(view: View) {
        mTvContent = view.findViewById(R.id.tv_content)
        mText = view.findViewById(R.id.text)
        mTvPrivacy = view.findViewById(R.id.tv_privacy)
        mStvDisagree = view.findViewById(R.id.stv_disagree)
        mStvAgree = view.findViewById(R.id.stv_agree)
    }

    override fun initData() {
        super.initData()
        mTvPrivacy.setPrivacyStyle()
        val privacyContent = getString(R.string.privacy_content)
        // A missing bundle or a missing key both fall back to the resource text.
        mTvContent.text = arguments?.getString(PRIVACY_CONTENT_KEY) ?: privacyContent
        // Styling has to follow the assignment because setPrivacyStyle reads the view's current
        // text.
        mTvContent.setPrivacyStyle()
    }

    override fun setListener() {
        super.setListener()
        mStvAgree.clickOnce().subscribe { onAgreeClick() }
        mStvDisagree.clickOnce().subscribe {
            Toast.makeText(requireActivity(), "您需要阅读并同意《示例课堂隐私政策》方可使用示例课堂提供的服务！", Toast.LENGTH_LONG).show()
        }
    }

    private fun onAgreeClick() {
        // An empty token skips the server call and continues as if signing had succeeded.
        if (UserUtils.getToken().isEmpty()) {
            onSignPrivacySuccess()
        } else {
            signPrivacy()
        }
    }

    private fun signPrivacy() {
        // On failure a toast appears and the dialog stays open, so the user can tap agree again.
        MyApp.zdApi.signPrivacy().subscribe({
            onSignPrivacySuccess()
        }, {
            Toast.makeText(requireActivity(), "协议签署失败", Toast.LENGTH_SHORT).show()
        })
    }

    private fun onSignPrivacySuccess() {
        mActivity.onAgreeClick()
    }

    /**
     * The span runs from the first 《 to one past the last 》. For "Read 《Policy》 now" that is
     * indices 5 to 13, which covers both brackets.
     */
    private fun TextView.setPrivacyStyle() {
        // ClickableSpan only receives taps when the view uses LinkMovementMethod.
        movementMethod = LinkMovementMethod.getInstance()
        val privacyText = text.toString()
        if (privacyText.isEmpty() || privacyText.indexOf("《") < 0)
            return
        val spannableStr = SpannableStringBuilder(privacyText)
        spannableStr.setSpan(TextClick(), privacyText.indexOf("《"), privacyText.lastIndexOf("》") + 1,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        spannableStr.setSpan(ForegroundColorSpan(Color.parseColor("#007AFF")), privacyText.indexOf("《"), privacyText
                .lastIndexOf("》") + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        text = spannableStr
    }

    override fun dismiss() {
        super.dismiss()
        // Hides the mask shown in onAttach; the ?. skips this when the host layout has no
        // view_mask.
        mActivity.findViewById<View>(R.id.view_mask)?.visibility = View.GONE
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mActivity = context as PrivacyActivity
        mActivity.findViewById<View>(R.id.view_mask)?.visibility = View.VISIBLE
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Tapping the bracketed text only dismisses the dialog. Turning off the underline leaves the
     * blue colour as the only link cue.
     */
    private inner class TextClick : ClickableSpan() {
        override fun onClick(widget: View) {
            dismiss()
        }

        override fun updateDrawState(ds: TextPaint) {
            ds.isUnderlineText = false
        }
    }

    companion object {
        /**
         * The bundle key under which callers pass custom content text into the dialog.
         */
        const val PRIVACY_CONTENT_KEY = "PRIVACY_CONTENT"
    }
}
