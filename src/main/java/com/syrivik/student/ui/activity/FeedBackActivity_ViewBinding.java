/*
 * Binds the feedback screen's two text inputs and its commit button into the activity's fields
 * when constructed, and routes debounced clicks on the button to setClickEvents. unbind reverses
 * all of this. The button's View is also kept in a private field, so the listener can be detached
 * after the target's fields are cleared.
 */
package com.syrivik.student.ui.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.syrivik.student.R;
import com.syrivik.student.base.BaseActivity_ViewBinding;

public class FeedBackActivity_ViewBinding<T extends FeedBackActivity> extends BaseActivity_ViewBinding<T> {
    private View commitBtnView;

    @UiThread
    public FeedBackActivity_ViewBinding(final T target, View source) {
        super(target, source);

        target.contentEdit = Utils.findRequiredViewAsType(source, R.id.content_edit, "field 'contentEdit'", EditText.class);
        target.contactWayEdit = Utils.findRequiredViewAsType(source, R.id.contact_way_edit, "field 'contactWayEdit'", EditText.class);
        View view;
        // The view is looked up once as a plain View so the same reference serves both the cast
        // into commitBtn and the listener registration. If the id is missing, the lookup fails
        // with this description string.
        view = Utils.findRequiredView(source, R.id.commit_btn, "field 'commitBtn' and method 'setClickEvents'");
        target.commitBtn = Utils.castView(view, R.id.commit_btn, "field 'commitBtn'", Button.class);
        commitBtnView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.setClickEvents(p0);
            }
        });
    }

    @Override
    public void unbind() {
        // The target is copied into a local before super.unbind(), so the field clearing below
        // still reaches the activity whatever the base class does with its own reference.
        T target = this.target;
        super.unbind();

        target.contentEdit = null;
        target.contactWayEdit = null;
        target.commitBtn = null;

        commitBtnView.setOnClickListener(null);
        commitBtnView = null;
    }
}
