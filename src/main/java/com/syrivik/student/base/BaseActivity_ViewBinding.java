package com.syrivik.student.base;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.syrivik.student.R;

/**
 * ButterKnife binding of BaseActivity: the title bar's title and back button, when the layout
 * includes them. Subclass bindings of both kinds (raw, and generic with the protected target)
 * extend it.
 */
public class BaseActivity_ViewBinding<T extends BaseActivity> implements Unbinder {
  protected T target;

  private View titleBackView;

  @UiThread
  public BaseActivity_ViewBinding(T target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public BaseActivity_ViewBinding(final T target, View source) {
    this.target = target;

    target.toolbarTitle = Utils.findOptionalViewAsType(source, R.id.toolbar_title, "field 'toolbarTitle'", TextView.class);
    View view = source.findViewById(R.id.title_back_iv);
    if (view != null) {
      titleBackView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.goBack(p0);
        }
      });
    }
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbarTitle = null;

    if (titleBackView != null) {
      titleBackView.setOnClickListener(null);
      titleBackView = null;
    }
  }
}
