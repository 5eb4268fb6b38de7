/*
 * Screen that shows version text and offers four actions: a help web page, feedback, a phone dial,
 * and an update check. Every click reaches setClickEvents through the binding class. The update
 * check posts a platform parameter and compares the installed version name with the server's
 * latest. It then opens the update dialog or shows an up-to-date toast. A loading dialog covers
 * the request and is hidden on both the result and error paths.
 */
package com.syrivik.student.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.syrivik.student.R;
import com.syrivik.student.base.BaseActivity;
import com.syrivik.student.ui.activity.web.WebActivity;
import com.syrivik.student.utils.AppUtils;
import com.syrivik.student.utils.LoginPreferences;
import com.syrivik.student.utils.UpdateApkManager;

import org.json.JSONException;
import org.json.JSONObject;

public class AbortActivity extends BaseActivity {

  /**
   * Starts this screen from any Context with no extras.
   */
  public static void goStart(Context mContext) {
    Intent intent = new Intent(mContext, AbortActivity.class);
    mContext.startActivity(intent);
  }

  @BindView(R.id.app_version_tv) TextView appVersionTv;
  @BindView(R.id.update_version_tv) TextView updateVersionTv;

  @Override public int bindLayout() {
    return R.layout.activity_abort;
  }

  @Override public void doBusiness(Context mContext) {
    setToolbarTitle("关于示例课堂");
    // The displayed version is a literal; the update check reads the installed version separately
    // through AppUtils.getVersionName.
    appVersionTv.setText(String.format("示例课堂 v%s", "3.1.2"));
    updateVersionTv.setText("点击检查更新");
  }

  @OnClick({ R.id.common_question_ll, R.id.feedback_ll, R.id.checkUpdateLL, R.id.tel_tv })
  void setClickEvents(View v) {
    switch (v.getId()) {
      case R.id.common_question_ll:
        String path = "https://tutor.example:8008/resource/html/qna.html";
        WebActivity.start(this, path, 1);
        break;
      case R.id.feedback_ll:
        FeedBackActivity.goStart(this);
        break;
      case R.id.checkUpdateLL: //检测更新
        checkVersionUpdate();
        break;
      case R.id.tel_tv:
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + "400-000-0000"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 若使用Context中的startActivity，需要设置别Flag
        mContext.startActivity(intent);
        break;
    }
  }

  private void checkVersionUpdate() {
    showLoadingDialog();
    JSONObject params = new JSONObject();
    try {
      // JSONException is checked, so put must be wrapped even with a constant key and value.
      params.put("platform", "student_android_appver");
    } catch (JSONException e) {
      e.printStackTrace();
    }

    zdApi.checkVersion(params).subscribe(result -> {
      // These codes clear the saved login, then processing falls through to the success check
      // below rather than returning.
      if (result.getCode()==32||result.getCode()==64||result.getCode()==128){
        LoginPreferences.clearLoginInfo();
      }
      if (STATE_SUCCESS.equals(result.getCode())) {
        String verCode = AppUtils.getVersionName(this);
        String latestVersion = result.getResult().getLastest_version();
        //比较版本号
        int compareResult = AppUtils.compareVersion(verCode, latestVersion);
        // Only exactly -1 opens the update dialog; any other result from compareVersion shows the
        // up-to-date toast.
        if (compareResult == -1) {
          //更新
          UpdateApkManager.getInstance()
              .showUpdateDialog(result.getResult().getDownload_url(),
                  result.getResult().getIs_force(), result.getResult().getContent());
        } else {
          Toast.makeText(AbortActivity.this, "已是最新版本，无需升级", Toast.LENGTH_LONG).show();
        }
      }
      // Reached after every response, success or not; the error handler below hides the dialog
      // too, so it never stays open.
      hideLoadingDialog();
    }, throwable -> {
      hideLoadingDialog();
    });
  }
}
