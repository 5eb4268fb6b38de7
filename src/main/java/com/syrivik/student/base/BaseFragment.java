/*
 * Base for ButterKnife fragments. onCreateView inflates bindLayout() and binds the fields to the
 * inflated view, and then onViewCreated runs initView, initViewStyle, setListener and doBusiness
 * in that order, passing the context saved in onAttach. onDestroyView releases the unbinder made
 * in onCreateView and also dismisses the loading dialog, so the dialog does not outlive the view.
 */
package com.syrivik.student.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.syrivik.student.app.MyApp;
import com.syrivik.student.network.ApiService2;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * desc: Fragment基类(ButterKnife): 布局由 bindLayout 给出, 再依次 initView / initViewStyle / setListener / doBusiness
 */
public abstract class BaseFragment extends Fragment {

    /** 接口返回成功的code */
    public static final Integer STATE_SUCCESS = 0;

    /**
     * Read from MyApp when the fragment is constructed, so it holds whatever MyApp.zdApi is at
     * that moment.
     */
    protected ApiService2 zdApi = MyApp.zdApi;

    protected Context mContext;

    private Unbinder unbinder;

    private ProgressDialog loadingDialog;

    public abstract int bindLayout();

    public abstract void doBusiness(Context mContext);

    public void initView(View view) {
    }

    public void initViewStyle() {
    }

    public void setListener() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(bindLayout(), container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        initViewStyle();
        setListener();
        // Runs last, so doBusiness sees the bound views and the listeners already set.
        doBusiness(mContext);
    }

    public void showLoadingDialog() {
        // Created once on first use and reused after that, so repeated calls show the same dialog
        // instead of stacking new ones.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(mContext);
            loadingDialog.setMessage("加载中...");
        }
        loadingDialog.show();
    }

    public void hideLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void showToast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        hideLoadingDialog();
        if (unbinder != null) {
            unbinder.unbind();
        }
    }
}
