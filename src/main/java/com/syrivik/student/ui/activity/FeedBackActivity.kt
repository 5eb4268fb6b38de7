/*
 * Shows a feedback form and sends its text and contact details to the server through
 * zdApi.Feedback. Each click on the commit button reads and checks both fields, then builds a JSON
 * body with the keys contact_info and content. On a success code the page clears the content
 * field, hides the keyboard and closes after 500 ms.
 */
package com.syrivik.student.ui.activity

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.widget.Button
import android.widget.EditText
import com.syrivik.student.R
import com.syrivik.student.base.BaseActivity
import com.syrivik.student.utils.clickOnce
import io.reactivex.functions.Consumer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

class FeedBackActivity : BaseActivity() {
    override fun bindLayout(): Int = R.layout.activity_feedback

    override fun doBusiness(mContext: Context) {
        setToolbarTitle("意见反馈")
        val commit_btn: Button = findViewById(R.id.commit_btn)
        // Each click emitted by the clickOnce stream runs the commit check.
        commit_btn.clickOnce().subscribe(Consumer {
            onCommitClick()
        })
    }

    private fun onCommitClick() {
        try {
            // The trim predicate removes spaces and control characters, so a field holding only
            // whitespace counts as empty.
            val content = findViewById<EditText>(R.id.content_edit).text.toString().trim { it <= ' ' }
            val contact = findViewById<EditText>(R.id.contact_way_edit).text.toString().trim { it <= ' ' }
            if (TextUtils.isEmpty(content) || TextUtils.isEmpty(contact)) {
                showToast("内容和联系方式不能为空")
            } else {
                val jsonObject = JSONObject().apply {
                    put("contact_info", contact)
                    put("content", content)
                }
                commitFeedback(jsonObject)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    private fun commitFeedback(params: JSONObject) {
        zdApi.Feedback(params)
                .subscribe({
                    // Acts only when the code equals STATE_SUCCESS; any other code leaves the form
                    // as typed, with no message.
                    if (STATE_SUCCESS == it.code) {
                        // Clear the input, then close the page after a short pause
                        GlobalScope.launch(Dispatchers.Main) {
                            showToast("提交成功")
                            findViewById<EditText>(R.id.content_edit).setText("")
                            hideInput()
                            // The delay suspends without blocking the main thread, so the toast is
                            // shown before finish closes the page.
                            delay(500)
                            finish()
                        }
                    }
                }, {
                    // Runs for any error raised by the request stream.
                    showToast("提交错误，请检查网络")
                })
    }

    companion object {
        @JvmStatic
        fun goStart(context: Context) {
            val intent = Intent(context, FeedBackActivity::class.java)
            context.startActivity(intent)
        }
    }
}
