// Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout), which can't be had here (not served on Maven Central; the served 2.x is built on android.support).
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/**
 * Holds one content view (a list). Pulled down at the top of the content far enough, it shows a
 * spinner above it and calls the OnRefreshListener; pulled up at the end, a spinner below it and
 * the OnLoadMoreListener (also on scrolling to the end, unless auto load-more is off). The spinners
 * stay until finishRefresh / finishLoadMore. Nothing is pulled while the layout is disabled.
 */
public class SmartRefreshLayout extends ViewGroup implements RefreshLayout {
    private final int spinnerSize;
    private final int touchSlop;
    private final ProgressBar header;
    private final ProgressBar footer;
    private View content;
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private boolean enableAutoLoadMore = true;
    private boolean refreshing;
    private boolean loading;
    private boolean dragging;
    private float downY;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        spinnerSize = (int) (56 * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        header = new ProgressBar(context);
        footer = new ProgressBar(context);
        header.setVisibility(INVISIBLE);
        footer.setVisibility(INVISIBLE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child 0 is always taken as the content, unlike the library, which reads three XML
        // children as header, content and footer.
        content = getChildCount() > 0 ? getChildAt(0) : null;
        addView(header);
        addView(footer);
        if (content != null) {
            content.setOnScrollChangeListener((v, x, y, oldX, oldY) -> {
                if (enableAutoLoadMore && y != oldY && !v.canScrollVertically(1)) startLoadMore();
            });
        }
    }

    @Override
    public RefreshLayout setEnableAutoLoadMore(boolean enabled) {
        enableAutoLoadMore = enabled;
        return this;
    }

    @Override
    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
        return this;
    }

    @Override
    public RefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
        return this;
    }

    @Override
    public RefreshLayout finishRefresh() {
        refreshing = false;
        header.setVisibility(INVISIBLE);
        if (!loading) moveContent(0);
        return this;
    }

    @Override
    public RefreshLayout finishLoadMore() {
        loading = false;
        footer.setVisibility(INVISIBLE);
        if (!refreshing) moveContent(0);
        return this;
    }

    private void startRefresh() {
        if (refreshing || loading || !isEnabled() || refreshListener == null) return;
        refreshing = true;
        header.setVisibility(VISIBLE);
        moveContent(spinnerSize);
        refreshListener.onRefresh(this);
    }

    private void startLoadMore() {
        if (refreshing || loading || !isEnabled() || loadMoreListener == null) return;
        loading = true;
        footer.setVisibility(VISIBLE);
        moveContent(-spinnerSize);
        loadMoreListener.onLoadMore(this);
    }

    private void moveContent(float y) {
        if (content != null) content.setTranslationY(y);
    }

    private boolean canPull() {
        return content != null && isEnabled() && !refreshing && !loading;
    }

    // A pull starts once the finger has moved past the slop where the content can't scroll on.
    private boolean startsPull(float dy) {
        return (dy > touchSlop && refreshListener != null && !content.canScrollVertically(-1))
                || (dy < -touchSlop && loadMoreListener != null && !content.canScrollVertically(1));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canPull()) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                dragging = startsPull(ev.getY() - downY);
                break;
            default:
                dragging = false;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!canPull()) return super.onTouchEvent(ev);
        float pulled = (ev.getY() - downY) / 2;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Taken here too, for content that doesn't take touches itself.
                downY = ev.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) dragging = startsPull(ev.getY() - downY);
                if (dragging) moveContent(Math.max(-spinnerSize * 2, Math.min(spinnerSize * 2, pulled)));
                return true;
            case MotionEvent.ACTION_UP:
                moveContent(0);
                if (dragging && pulled >= spinnerSize) startRefresh();
                else if (dragging && pulled <= -spinnerSize) startLoadMore();
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                moveContent(0);
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (content != null) {
            measureChild(content, widthMeasureSpec, heightMeasureSpec);
            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) width = content.getMeasuredWidth();
            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) height = content.getMeasuredHeight();
        }
        int spinnerSpec = MeasureSpec.makeMeasureSpec(spinnerSize, MeasureSpec.EXACTLY);
        header.measure(spinnerSpec, spinnerSpec);
        footer.measure(spinnerSpec, spinnerSpec);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;
        if (content != null) content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
        int left = (w - spinnerSize) / 2;
        header.layout(left, 0, left + spinnerSize, spinnerSize);
        footer.layout(left, h - spinnerSize, left + spinnerSize, h);
    }
}
