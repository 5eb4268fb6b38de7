/*
 * Lets the user pick one of two grade levels and saves the choice to the server. A click on either
 * option maps to level 2 or 1, and updatePersonalInfo sends it. On success the returned user info
 * and sid replace the stored login. The screen then finishes with RESULT_OK and the chosen level's
 * label for the caller's onActivityResult.
 */
package com.syrivik.student.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import butterknife.OnClick;

import com.syrivik.student.R;
import com.syrivik.student.base.BaseActivity;
import com.syrivik.student.utils.LoginPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateGradeActivity extends BaseActivity {

    /**
     * Request code that goStart passes to startActivityForResult; the caller must match it in
     * onActivityResult.
     */
    public static final int requestCode = 14;

    public static void goStart(Activity context) {

        Intent intent = new Intent(context,UpdateGradeActivity.class);
        context.startActivityForResult(intent,requestCode);

    }

    @OnClick({R.id.gaozhong_tv, R.id.chuzhong_tv})
    void setEvents(View view) {

        switch (view.getId()) {
            case R.id.gaozhong_tv:
                updateLevel(2);
                break;
            case R.id.chuzhong_tv:
                updateLevel(1);
                break;
        }

    }

    private void updateLevel(int level) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("level", level);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        zdApi.updatePersonalInfo(jsonObject).subscribe(result -> {

            // Codes 32, 64 and 128 clear stored login info; the screen stays open in that case,
            // because only the success branch finishes it.
            if (result.getCode() == 32 || result.getCode() == 64 || result.getCode() == 128){
                LoginPreferences.clearLoginInfo();
            }
            if ( STATE_SUCCESS.equals(result.getCode())){
                LoginPreferences.putUserLogin(result.getResult().getInfo());

                LoginPreferences.putToken(result.getResult().getSid());

                Intent intent = new Intent();
                if( level == 1 ) {
                    intent.putExtra("level", "初中");
                } else
                if (level == 2){
                    intent.putExtra("level", "高中");
                }
                intent.putExtra("isChange", true);

                setResult(RESULT_OK, intent);
                finish();

            }

        }, throwable -> {
                    // Network or stream errors only show a toast, and the screen stays open so the
                    // user can tap again.
                    showToast("修改失败");
        });
    }

    @Override
    public int bindLayout() {
        return R.layout.activity_update_grade;
    }

    @Override
    public void doBusiness(Context mContext) {
        setToolbarTitle("设置年级");
    }

}
