/*
 * Binds the orders screen's list, swipe-refresh container and empty-state layout to the activity's
 * fields, and clears them in unbind. No listeners are attached, so there are no view references of
 * its own to release.
 */
package com.syrivik.student.ui.activity;

import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.internal.Utils;

import com.syrivik.student.R;
import com.syrivik.student.base.BaseActivity_ViewBinding;
import com.syrivik.student.widet.LxsListView;

public class MyOrdersActivity_ViewBinding<T extends MyOrdersActivity> extends BaseActivity_ViewBinding<T> {
    @UiThread
    public MyOrdersActivity_ViewBinding(T target, View source) {
        super(target, source);

        // Each lookup fails if the id is absent or the view has another type, and the error
        // message names the field.
        target.listView = Utils.findRequiredViewAsType(source, R.id.list_view, "field 'listView'", LxsListView.class);
        target.swipeLayout = Utils.findRequiredViewAsType(source, R.id.swipe_layout, "field 'swipeLayout'", SwipeRefreshLayout.class);
        target.noDataLl = Utils.findRequiredViewAsType(source, R.id.no_data_ll, "field 'noDataLl'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        // The target is captured before super.unbind() so these three fields can still be cleared.
        T target = this.target;
        super.unbind();

        target.listView = null;
        target.swipeLayout = null;
        target.noDataLl = null;
    }
}
