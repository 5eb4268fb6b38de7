/*
 * Edits the user's school name. doBusiness pre-fills the field from the cached user info and shows
 * a 完成 button. Tapping the button finishes with isChange false when the field is empty or matches
 * the current school; otherwise it sends the trimmed text as school through updatePersonalInfo. On
 * success the returned user info and sid replace the stored login, and the result carries the new
 * school and isChange true.
 */
package com.syrivik.student.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.syrivik.student.R;
import com.syrivik.student.base.BaseActivity;
import com.syrivik.student.utils.LoginPreferences;
import com.syrivik.student.utils.UserUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateSchoolActivity extends BaseActivity {

    public static final int requestCode = 12;

    @BindView(R.id.name_edit)
    EditText nameEdit;
    @BindView(R.id.right_tv)
    TextView rightTv;

    public static void goStart(Activity context) {

        Intent intent = new Intent(context,UpdateSchoolActivity.class);
        context.startActivityForResult(intent,requestCode);
    }

    @OnClick(R.id.right_tv)
    void setEvents(View view) {

        switch (view.getId()) {
            case R.id.right_tv:

                // TextUtils.equals accepts a null stored school, and then any non-empty input
                // counts as a change. The comparison uses trimmed text, so '  Abc ' equals 'Abc'.
                if (TextUtils.isEmpty(nameEdit.getText()) || TextUtils.equals(UserUtils.getUserInfo().getSchool(), nameEdit.getText().toString().trim())) {
                    Intent intent = new Intent();
                    intent.putExtra("isChange",false);

                    setResult(RESULT_OK, intent);
                    finish();
                } else   {
                    updateSchool();
                }
                break;
        }

    }

    private void updateSchool() {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("school", nameEdit.getText().toString().trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        zdApi.updatePersonalInfo(jsonObject).subscribe(result -> {

            // Codes 32, 64 and 128 clear stored login info without finishing the screen or telling
            // the user.
            if (result.getCode() == 32 || result.getCode() == 64 || result.getCode() == 128){
                LoginPreferences.clearLoginInfo();
            }
            if ( STATE_SUCCESS.equals(result.getCode())){
                LoginPreferences.putUserLogin(result.getResult().getInfo());

                LoginPreferences.putToken(result.getResult().getSid());

                Intent intent = new Intent();
                // The result takes the text from the field rather than from the reply, so it
                // matches what was sent.
                intent.putExtra("school", nameEdit.getText().toString().trim());
                intent.putExtra("isChange", true);
                setResult(RESULT_OK, intent);
                finish();

            }

        }, throwable -> {
            showToast("修改失败");
        });

    }

    @Override
    public int bindLayout() {
        return R.layout.activity_update_school;
    }

    @Override
    public void doBusiness(Context mContext) {
        setToolbarTitle("修改学校名称");

        rightTv.setVisibility(View.VISIBLE);
        rightTv.setText("完成");
        nameEdit.setText(UserUtils.getUserInfo().getSchool());

    }

}
