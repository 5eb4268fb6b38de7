/*
 * Edits the user's nickname. doBusiness pre-fills the field from the cached user info and shows a
 * 完成 button. Tapping the button finishes at once with isChange false when the field is empty or
 * unchanged; otherwise it sends the trimmed text through updatePersonalNick. On success the cached
 * user info gets the new nick and is stored again, and the activity finishes with the nick and
 * isChange true.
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
import com.syrivik.student.model.UerLogin.UserInfo;
import com.syrivik.student.utils.LoginPreferences;
import com.syrivik.student.utils.UserUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateNickActivity extends BaseActivity {

    /**
     * Request code that goStart passes to startActivityForResult.
     */
    public static final int requestCode = 12;

    @BindView(R.id.name_edit)
    EditText nameEdit;
    @BindView(R.id.right_tv)
    TextView rightTv;

    public static void goStart(Activity context) {

        Intent intent = new Intent(context,UpdateNickActivity.class);
        context.startActivityForResult(intent,requestCode);
    }

    @OnClick(R.id.right_tv)
    void setEvents(View view) {

        switch (view.getId()) {
            case R.id.right_tv:

                // The comparison uses the trimmed text, so ' Tom ' against a stored 'Tom' counts
                // as no change. Whitespace-only input is not empty here, so it reaches updateNick,
                // which sends an empty string.
                if (TextUtils.isEmpty(nameEdit.getText()) || UserUtils.getUserInfo().getNick().equals(nameEdit.getText().toString().trim())) {
                    Intent intent = new Intent();
                    intent.putExtra("isChange",false);
                    setResult(RESULT_OK, intent);
                    finish();
                } else   {
                    updateNick();
                }
                break;
        }

    }

    private void updateNick() {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("newNick", nameEdit.getText().toString().trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        zdApi.updatePersonalNick(jsonObject).subscribe(result -> {

            if (result.getCode() == 32 || result.getCode() == 64 || result.getCode() == 128){
                LoginPreferences.clearLoginInfo();
            }
            if ( STATE_SUCCESS.equals(result.getCode())){

                // Unlike the grade and school screens, this does not store the server's reply. It
                // patches the local cached info with the new nick and writes it back.
                UserInfo userInfo = UserUtils.getUserInfo();
                userInfo.setNick(nameEdit.getText().toString().trim());
                LoginPreferences.putUserLogin(userInfo);

                Intent intent = new Intent();
                intent.putExtra("nick", nameEdit.getText().toString().trim());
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
        return R.layout.activity_update_nick;
    }

    @Override
    public void doBusiness(Context mContext) {
        setToolbarTitle("修改昵称");

        rightTv.setVisibility(View.VISIBLE);
        rightTv.setText("完成");
        nameEdit.setText(UserUtils.getUserInfo().getNick());

    }

}
