package com.syrivik.student.base;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.syrivik.student.R;
import com.syrivik.student.app.MyApp;
import com.syrivik.student.network.ApiService2;

/**
 * Base of the Java (ButterKnife + Flux) screens. onCreate sets bindLayout(), binds the views,
 * creates the dispatcher, runs initDepenDency(), registers the store from initStore() (its
 * change events reach onViewUpdate) and then calls doBusiness(Context).
 * Layouts that want the title bar include @layout/include_title_bar.
 */
public abstract class BaseActivity extends AppCompatActivity {

    public static Integer STATE_SUCCESS = 0;
    public static Integer STATE_SUCSSCE = 0;

    protected Context mContext;
    protected Dispatcher dispatcher;
    protected ApiService2 zdApi;

    /**
     * The title bar's title view, bound by BaseActivity_ViewBinding when the layout has one.
     */
    TextView toolbarTitle;

    private Unbinder unbinder;
    private Store store;
    private final Store.StoreChangeListener storeListener = this::onViewUpdate;
    private Dialog loadingDialog;

    public abstract int bindLayout();

    public abstract void doBusiness(Context mContext);

    /**
     * The store whose change events this screen shows; null when it has none.
     */
    public Store initStore() {
        return null;
    }

    /**
     * Creates the store and the action creators (runs before initStore and doBusiness).
     */
    public void initDepenDency() {
    }

    /**
     * Receives the change events of the store from initStore().
     */
    public void onViewUpdate(Object event) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        zdApi = MyApp.zdApi;
        setContentView(bindLayout());
        unbinder = ButterKnife.bind(this);
        dispatcher = new Dispatcher();
        initDepenDency();
        store = initStore();
        if (store != null) {
            dispatcher.register(store);
            store.register(storeListener);
        }
        doBusiness(this);
    }

    @Override
    protected void onDestroy() {
        if (store != null) {
            store.unregister(storeListener);
            dispatcher.unregister(store);
        }
        hideLoadingDialog();
        super.onDestroy();
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
    }

    /**
     * The title bar's back button.
     */
    public void goBack(View view) {
        finish();
    }

    public void setToolbarTitle(String title) {
        if (toolbarTitle != null) {
            toolbarTitle.setText(title);
        }
    }

    /**
     * Shows the title bar's search button and returns it.
     */
    public View setRightSeachBtn() {
        return showTitleBarView(R.id.title_search_iv);
    }

    /**
     * Shows the title bar's share button and returns it.
     */
    public View setRightShareBtn() {
        return showTitleBarView(R.id.title_share_iv);
    }

    private View showTitleBarView(int id) {
        View view = findViewById(id);
        view.setVisibility(View.VISIBLE);
        return view;
    }

    public void showToast(String msg) {
        runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show());
    }

    public void showLoadingDialog() {
        if (isFinishing()) {
            return;
        }
        if (loadingDialog == null) {
            loadingDialog = new Dialog(this, R.style.TransparentDialog);
            loadingDialog.setContentView(R.layout.dialog_loading);
            loadingDialog.setCancelable(false);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void hideLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void hideInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus() != null ? getCurrentFocus() : getWindow().getDecorView();
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
