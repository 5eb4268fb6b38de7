/*
 * A ListView that asks its listener for more rows when scrolling stops on the last item, shows a
 * footer view while that load runs, and enables a linked SwipeRefreshLayout only while the list
 * sits at its very top. Three flags gate a load: hasMore from the latest scroll, canRefrash
 * cleared when a load starts, and outCanRefresh set by the caller. Callers set the listener and
 * refresh layout, then call loadMoreComplate once their new rows are in.
 */
package com.syrivik.student.widet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.syrivik.student.R;

/**
 * 封装ListView的类
 */
public class LxsListView extends ListView {

    private Context mContext;        //上下文
    private View mListViewFooter;    //加载更多的View
    private LxsListView.PullBottomListener listener; //接口
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Lets the inner scroll listener reach the list's footer methods.
     */
    private LxsListView myself = this;

    private boolean canRefrash = true;//是否允许加载 ：在请求分页数据时改为false，请求到数据后为true
    private boolean hasMore = true;//是否有更多 :在获取到新数据时，判断数据是否大于当前显示条数，如果大于则true，小于false

    /**
     * Caller-owned switch set by cannottLoadMore and setCanOutLoadMore; while it is false, no
     * bottom load starts.
     */
    private boolean outCanRefresh=true;

    public LxsListView(Context context) {
        super(context);
        init(context);
    }

    public LxsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LxsListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    //初始化
    private void init(Context context) {
        mListViewFooter = LayoutInflater.from(context).inflate(R.layout.listview_footer, null, false);
        // Added once here and removed again by setAdapter, so the footer shows only after a load
        // has started.
        addFooterView(mListViewFooter);
        this.setOnScrollListener(new MyScrollListener());
    }

    //设置监听
    public void setPullBottomListener(LxsListView.PullBottomListener listener){
        this.listener = listener;
    }

    //设置下拉刷新实例
    public void setSwipeRefreshLayout(SwipeRefreshLayout swipeRefreshLayout) {
        this.swipeRefreshLayout = swipeRefreshLayout;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

    //回调
    public interface PullBottomListener{
        void Run();
    }

    private class MyScrollListener implements OnScrollListener {
        public MyScrollListener() {
        }

        //滚动状态改变回调方法
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Checked only when scrolling comes to rest. The bottom test compares the last visible
            // position with getCount() - 1, e.g. with a count of 21 position 20 must be on screen.
            if(scrollState==OnScrollListener.SCROLL_STATE_IDLE){
                //如果有更多数据，且为允许加载，且滑动到底部，且调用方法允许加载，开始加载更多数据
                if(hasMore&&canRefrash&&view.getLastVisiblePosition()==view.getCount()-1&&outCanRefresh){
                    //开始加载中
                    myself.addFooterView(mListViewFooter);
                    // Cleared before the listener runs, so further idle events at the bottom start
                    // no second load until loadMoreComplate.
                    canRefrash = false;
                    if(listener!=null){
                        listener.Run();
                    }
                }
            }
        }

        //滑动时执行
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            //当前窗口显示不下，添加了滚动条
            hasMore = totalItemCount>=visibleItemCount;
            //控制下拉刷新控件可用性
            boolean enable = false;
            //子控件数量
            if(getChildCount() > 0){
                // check if the first item of the list is visible
                boolean firstItemVisible = getFirstVisiblePosition() == 0;
                // check if the top of the first item is visible
                boolean topOfFirstItemVisible = getChildAt(0).getTop() == 0;
                // Enabled only when position 0 is on screen with its top at the list's edge. For
                // example, a first row scrolled up by 1 px has top -1 and disables refresh. A list
                // with no children also leaves it disabled.
                enable = firstItemVisible && topOfFirstItemVisible;
            }
            // Without a linked layout, the computed value is simply dropped.
            if(swipeRefreshLayout != null) {
                swipeRefreshLayout.setEnabled(enable);
            }
        }
    }


    /**
     * 加载更多完成
     */
    public void loadMoreComplate(){
        // Removing the footer and resetting canRefrash lets the next stop at the bottom start
        // another load.
        myself.removeFooterView(mListViewFooter);
        canRefrash = true;
    }

    /**
     *  如果服务器上没有更多数据
     */
    public void cannottLoadMore(){
        // Same effect as setCanOutLoadMore(false); bottom loads start again only after
        // setCanOutLoadMore(true).
        outCanRefresh=false;
    }

    /**
     *  设置是否允许滑到底部时加载更多
     */
    public void setCanOutLoadMore(boolean is){
        outCanRefresh=is;
    }

    /**
     *  设置适配器后移除底部加载视图
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // Drops the footer added in init whenever an adapter is set.
        myself.removeFooterView(mListViewFooter);
    }

}
