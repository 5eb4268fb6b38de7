/*
 * Shows the user's orders in one list that switches between two tabs, course orders and answer
 * orders, each with its own adapter, paging state and fetch method. The current recycler adapter
 * decides which tab a refresh or load-more acts on. Each fetch result lands in a success handler
 * that either appends a page or replaces the list, and updates that tab's load-more flag. A
 * payment-success event reloads the course list. An item tap opens the order's detail page in a
 * web screen.
 */
package com.syrivik.student.ui.activity

import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager

import com.gyf.immersionbar.ImmersionBar
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.syrivik.student.PaySuccessEvent
import com.syrivik.student.R
import com.syrivik.student.app.MyApp
import com.syrivik.student.base.Activity
import com.syrivik.student.model.IndentListResult
import com.syrivik.student.model.api.AnswerOrderModel
import com.syrivik.student.model.card.AnswerOrderCard
import com.syrivik.student.model.card.BaseCard
import com.syrivik.student.ui.activity.web.WebActivity
import com.syrivik.student.utils.LoginPreferences
import com.syrivik.student.utils.UserUtils
import com.syrivik.student.widet.recycler.RecyclerAdapter

import kotlinx.android.synthetic.main.activity_my_orders.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject

class MyOrdersActivity : Activity(), OnRefreshListener, OnLoadMoreListener {

    override fun getContentLayoutId(): Int = R.layout.activity_my_orders

    /**
     * Zero-based page index for the course list only. The answer list pages through model.pageNum
     * instead.
     */
    private var page: Int = 0
    /**
     * Page size for both lists. It also sets the threshold for whether another page may exist.
     */
    private val rows: Int = 20
    private val model: AnswerOrderModel = AnswerOrderModel(1, rows)
    /**
     * Per-tab flags saying whether more pages may exist. They are set from the size of the last
     * page and applied to swipe.isEnabled.
     */
    private var canSubjectLoadMore: Boolean = true
    private var canAnswerLoadMore: Boolean = true
    private val mSubjectAdapter = SubjectAdapter()
    private val mAnswerAdapter = AnswerAdapter()

    private val mSubjectListener = object : RecyclerAdapter.AdapterListenerImpl<IndentListResult.ResultBean>() {
        override fun onItemClick(holder: RecyclerAdapter.ViewHolder<*>?, data: IndentListResult.ResultBean) {
            var url : String = ""
            // An unpaid order (status "0") gets a detail URL with a platform parameter and a token
            // from LoginPreferences. Any other status uses a token from UserUtils.
            if (data.status == "0")
            {
                url = "https://app.example:8008/appview/logic/Student/Indent.detailById?platform=mobile&sid=${LoginPreferences.getToken() }&indentId=${data.indentId}"
            }
            else
            {
                url = "https://app.example:8008/appview/logic/Student/Indent.detailById?indentId=${data.indentId }&sid=${UserUtils.getToken() }"
            }

            WebActivity.start(this@MyOrdersActivity,url,1);
        }
    }

    private val mAnswerListener = object : RecyclerAdapter.AdapterListenerImpl<AnswerOrderCard.ListBean>() {
        override fun onItemClick(holder: RecyclerAdapter.ViewHolder<*>?, data: AnswerOrderCard.ListBean) {
            var url = "https://app.example:8008//h5/stu.html#/myEndDetail?id=${data.id }"
            WebActivity.start(this@MyOrdersActivity,url,1);
        }
    }

    override fun initWidows() {
        super.initWidows()
        ImmersionBar.with(this).statusBarColor(R.color.blue).init()
    }

    override fun initWidget() {
        super.initWidget()

        EventBus.getDefault().register(this);

        // Auto load-more is off, so more pages are fetched only through onLoadMore from a pull-up.
        swipe.setEnableAutoLoadMore(false)
        recycler.layoutManager = LinearLayoutManager(this)
        // The course adapter is attached first, so the first refreshPage call loads course orders.
        recycler.adapter = mSubjectAdapter

    }

    override fun setListener() {
        super.setListener()

        back_ll.setOnClickListener { finish() }
        swipe.setOnRefreshListener(this)
        swipe.setOnLoadMoreListener(this)
        rg_order.setOnCheckedChangeListener { _, checkedId -> onOrderCheckChange(checkedId) }
        mSubjectAdapter.setListener(mSubjectListener)
        mAnswerAdapter.setListener(mAnswerListener)

    }

    override fun initData() {
        super.initData()
        // Publishes this instance through the companion's itself until onDestroy clears it.
        itself = this

    }


    private fun onOrderCheckChange(checkedId: Int) {
        when (checkedId) {
            R.id.tv_subject_order -> onRbCheckChanged(mSubjectAdapter)
            R.id.tv_answer_order -> onRbCheckChanged(mAnswerAdapter)
        }

    }

    /**
     * Switching tabs keeps each adapter's rows. The course tab shows its cached rows without a
     * request, while the answer tab always reloads from page 1.
     */
    private fun onRbCheckChanged(adapter: RecyclerAdapter<*>) {
        finishLoad()
        recycler.adapter = adapter
        // Enables the swipe layout when the item count is a whole number of pages. For example, 40
        // items gives 40 % 20 == 0 (enabled), 25 items disables it, and 0 items enables it.
        swipe.isEnabled = adapter.itemCount % rows == 0
        setViewVisible(adapter.itemCount > 0)

        if (adapter == mAnswerAdapter){
            refreshPage()
        }else{
            recycler.adapter=mSubjectAdapter;
        }
    }

    private fun getAnswerOrderList(model: AnswerOrderModel, isFresh: Boolean = false) {
        swipe.isEnabled = canAnswerLoadMore
        // Both results are delivered to handlers that update the answer adapter and
        // canAnswerLoadMore.
        MyApp.zdApi.getAnswerOrderList(model).subscribe({ getAnswerOrderListSuccess(it, isFresh) }, { onGetOrderListFailed(mAnswerAdapter) })
    }

    private fun getSubjectOrderList(isFresh: Boolean = false) {
        swipe.isEnabled = canSubjectLoadMore
        val params = JSONObject()
        params.put("num", rows)
        // The offset is derived from the page index. For example, page 2 requests rows 40 to 59.
        params.put("offset", rows * page)
        MyApp.zdApi.getSubjectOrderList(params).subscribe({ getSubjectOrderListSuccess(it, isFresh) }, { onGetOrderListFailed(mSubjectAdapter) })
    }

    private fun getAnswerOrderListSuccess(card: BaseCard<AnswerOrderCard>, fresh: Boolean) {
        finishLoad()
        // This response code clears stored login info, and the list handling below still runs.
        if (card.rspCd == "10000402") LoginPreferences.clearLoginInfo()
        if (card.data.list.size > 0) {
            setViewVisible(true)
            // A full page of 20 keeps load-more possible, while 13 rows marks the last page.
            canAnswerLoadMore = card.data.list.size >= rows
            // Rows are appended only on load-more into a non-empty list. A fresh load, or any load
            // into an empty list, replaces the rows.
            if (mAnswerAdapter.itemCount > 0 && !fresh) {
                mAnswerAdapter.add(card.data.list)
            } else {
                mAnswerAdapter.replace(card.data.list)
            }
        } else if (card.data.list.size == 0 && mAnswerAdapter.itemCount > 0) {
            // The list already has rows and the page came back empty, so the end of the list has
            // been reached.
            Toast.makeText(this, "没有更多答疑订单", Toast.LENGTH_SHORT).show()
            disableAnswerLoadMore()
        } else if (mAnswerAdapter.itemCount == 0) {
            if (card.data.list.size == 0) {
                Toast.makeText(this, "无答疑订单", Toast.LENGTH_SHORT).show()
                setViewVisible(false)
                disableAnswerLoadMore()
            }
        }
        // The flag is re-applied after every result, so the swipe layout follows the latest page
        // size.
        swipe.isEnabled = canAnswerLoadMore
    }

    private fun getSubjectOrderListSuccess(result: IndentListResult, fresh: Boolean) {
        finishLoad()
        //有数据
        if (result.code == 0 && result.result.size > 0) {
            setViewVisible(true)
            //设置是否还能加载更多
            canSubjectLoadMore = result.result.size >= rows

            if (mSubjectAdapter.itemCount > 0 && !fresh) {
                //加载更多
                mSubjectAdapter.add(result.result)
            } else {
                mSubjectAdapter.replace(result.result)
            }

        }
        //加载更多，数据已经完成
        else if (result.result.size == 0 && mSubjectAdapter.itemCount > 0) {
            Toast.makeText(this, "没有更多课程订单", Toast.LENGTH_SHORT).show()
            disableSubjectLoadMore()
        }
        //刷新，没有数据
        else if (mSubjectAdapter.itemCount == 0 && result.result.size == 0) {
            Toast.makeText(this, "无课程订单", Toast.LENGTH_SHORT).show()
            setViewVisible(false)
            disableSubjectLoadMore()
        }

        swipe.isEnabled = canSubjectLoadMore
    }

    /**
     * On failure the existing rows stay visible. The empty placeholder appears only if the adapter
     * has nothing to show.
     */
    private fun onGetOrderListFailed(adapter: RecyclerAdapter<*>) {
        finishLoad()
        Toast.makeText(this, "获取订单信息失败", Toast.LENGTH_SHORT).show()
        if (adapter.itemCount == 0) {
            setViewVisible(false)
        }
    }


    private fun disableSubjectLoadMore() {
        canSubjectLoadMore = false
    }

    private fun disableAnswerLoadMore() {
        canAnswerLoadMore = false
    }

    /**
     * Shows exactly one of the list and the empty-state layout.
     */
    private fun setViewVisible(isVisible: Boolean) {
        no_data_ll.visibility = if (isVisible) View.GONE else View.VISIBLE
        recycler.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    override fun onResume() {
        super.onResume()
        // Reloads the current tab from its first page each time the screen resumes, for example
        // when returning from the web detail page.
        refreshPage()
    }

    private fun finishLoad() {
        // Both indicators are finished because either a refresh or a load-more may be in progress.
        swipe.finishRefresh()
        swipe.finishLoadMore()
    }

    override fun onRefresh(refreshLayout: RefreshLayout) = refreshPage()

    /**
     * Resets the paging of the tab whose adapter is attached and requests a fresh load, which
     * replaces that tab's rows.
     */
    private fun refreshPage() {
        if (recycler.adapter == mAnswerAdapter){
            model.pageNum = 1
            getAnswerOrderList(model, true)
        }else{
            page = 0
            getSubjectOrderList(true)
        }
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        // Advances the paging counter of the visible tab before requesting the next page.
        if (recycler.adapter == mSubjectAdapter){
            page++
            getSubjectOrderList(false)
        } else {
            model.pageNum++
        getAnswerOrderList(model)
        }


    }
    /**
     * Runs on the main thread. It reloads the course list from offset 0 whichever tab is visible,
     * so course rows change in the background when the answer tab is shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Throws(JSONException::class)
    fun onEvent(event: PaySuccessEvent) {

        page = 0
        getSubjectOrderList(true)
    }
    /**
     * Both adapters inflate the same item layout. Only their holders differ in what they bind.
     */
    inner class SubjectAdapter : RecyclerAdapter<IndentListResult.ResultBean>() {

        override fun getItemViewType(position: Int, data: IndentListResult.ResultBean?): Int = R.layout.item_my_order_list

        override fun onCreateViewHolder(root: View, viewType: Int): SubjectHolder = SubjectHolder(root)
    }

    inner class SubjectHolder(itemView: View) : RecyclerAdapter.ViewHolder<IndentListResult.ResultBean>(itemView) {

        private val mTvTitle: TextView = itemView.findViewById(R.id.title_tv)
        private val mTvPrice: TextView = itemView.findViewById(R.id.price_tv)

        override fun onBind(data: IndentListResult.ResultBean) {
            mTvTitle.text = data.title
            // Shows the order total and appends a pending-payment label when status is "0".
            mTvPrice.text = "${data.total}${(if(data.status == "0")"(待支付)" else "")}"
        }
    }

    inner class AnswerAdapter : RecyclerAdapter<AnswerOrderCard.ListBean>() {

        override fun getItemViewType(position: Int, data: AnswerOrderCard.ListBean?): Int = R.layout.item_my_order_list

        override fun onCreateViewHolder(root: View, viewType: Int): AnswerHolder = AnswerHolder(root)
    }

    inner class AnswerHolder(itemView: View) : RecyclerAdapter.ViewHolder<AnswerOrderCard.ListBean>(itemView) {

        private val mTvTitle: TextView = itemView.findViewById(R.id.title_tv)
        private val mTvPrice: TextView = itemView.findViewById(R.id.price_tv)

        override fun onBind(data: AnswerOrderCard.ListBean) {
            // The title joins teacher name, grade, subject and type with spaces. The price field
            // shows the duration in minutes.
            mTvTitle.text = "${data.teacherName} ${data.gradeLabel} ${data.subjectLabel} ${data.type}"
            mTvPrice.text = "时长:${data.timeLong}分钟"
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        itself = null
        // Unregistering pairs with the register call in initWidget.
        EventBus.getDefault().unregister(this)
    }

    companion object {
        /**
         * Holds the running instance between initData and onDestroy, and is null otherwise.
         */
        var itself: Activity? = null

    }

}
