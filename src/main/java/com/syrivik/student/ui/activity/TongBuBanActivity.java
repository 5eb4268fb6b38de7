/*
 * Shows a screen that only inflates activity_tongbuban and sets its toolbar title; it creates no
 * store, injects nothing and ignores view-update events.
 */
package com.syrivik.student.ui.activity;

import android.content.Context;
import android.content.Intent;

import com.syrivik.student.R;
import com.syrivik.student.base.BaseActivity;
import com.syrivik.student.base.Store;

public class TongBuBanActivity extends BaseActivity{

    /**
     * Starts with a plain startActivity, so no extras are passed and no result comes back to the
     * caller.
     */
    public static void goStart(Context context){

        Intent intent = new Intent(context,TongBuBanActivity.class);
        context.startActivity(intent);
    }

    @Override
    public int bindLayout() {
        return R.layout.activity_tongbuban;
    }

    @Override
    public void doBusiness(Context mContext) {
        setToolbarTitle("同步班");

    }

    @Override
    public Store initStore() {
        return null;
    }

    @Override
    public void initDepenDency() {

    }

    @Override
    public void onViewUpdate(Object event) {

    }
}
