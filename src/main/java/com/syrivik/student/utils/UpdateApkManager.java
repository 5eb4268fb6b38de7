/*
 * Runs the in-app APK update. showUpdateDialog asks the user, storage permission is requested on
 * confirm, and getDownLoadFile fetches the file through Retrofit. The body is copied on a new
 * thread into a file under the public Downloads folder, updating a progress notification every 5
 * percent. At 100 percent the notification becomes an install link and openAPKFile launches the
 * installer, or on Android 8.0+ opens the unknown-sources settings when install permission is
 * missing. The single shared instance holds the activity, notification builder and progress, so
 * getInstance(activity) must set the activity before any dialog or install call.
 */
package com.syrivik.student.utils;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.tbruyelle.rxpermissions2.RxPermissions;
import com.umeng.socialize.utils.ContextUtil;
import com.syrivik.student.R;
import com.syrivik.student.app.ActivityStack;
import com.syrivik.student.app.App;
import com.syrivik.student.base.Activity;
import com.syrivik.student.network.RetrofitClient;
import com.syrivik.student.widet.UpdateDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jetbrains.anko.ToastsKt;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UpdateApkManager {

    /**
     * Created eagerly, and both getInstance overloads return this same object.
     */
    private static UpdateApkManager sInstance = new UpdateApkManager();
    /* 保存下载 APK的路径*/
    private static final String savePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/lumen/";
    // 保存apk 的文件名
    private static final String saveFileName = savePath + "/lumen_learner_" + System.nanoTime() + ".apk";
    /* 是否取消更新 */
    public static boolean canceled = false;
    /**
     * Set only by getInstance(activity). It is used for the permission request, the toast and the
     * installer launch.
     */
    private AppCompatActivity mActivity;

    public static UpdateApkManager getInstance() {
        return sInstance;
    }

    public static UpdateApkManager getInstance(AppCompatActivity activity) {
        // Replaces whatever activity was stored before, for every caller.
        sInstance.mActivity = activity;
        return sInstance;
    }

    public void showUpdateDialog(String url, boolean isForce, String content) {
        // The dialog attaches to the current top activity from ActivityStack, while the permission
        // request and install use mActivity, which can be a different activity.
        UpdateDialog updateDialog = new UpdateDialog(ActivityStack.getInstance().getCurrentActivity(), R.style.Dialog, new UpdateDialog.OnClickDialogListener() {
            @Override
            public void onClickOkBtn() {
                RxPermissions rxPermissions = new RxPermissions(mActivity);

                // requestEach emits one result for this single permission, and only a grant starts
                // the download.
                rxPermissions
                        .requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .subscribe(permission -> {
                            if (permission.granted) {
                                getDownLoadFile(url);
                            } else {
                                ToastsKt.toast(mActivity, "没有存储权限");
                            }

                        });

            }

            @Override
            public void onClickCancelBtn() {

            }
        });
        updateDialog.show();
        updateDialog.setCancelText("取消");
        updateDialog.setOkText("立即更新");
        updateDialog.setContentText(content);
        updateDialog.setCanceledOnTouchOutside(false);
        // Together with the line above, this makes neither the back key nor an outside touch
        // dismiss the dialog.
        updateDialog.setCancelable(false);
        // hideButtons runs after show() and the text setters, so the dialog is already displayed
        // when the buttons are hidden.
        if (isForce) {
            updateDialog.hideButtons();
        }
    }

    public NotificationManager mNotificationManager;
    /**
     * The same id is used for the progress and the finished notification, so the second replaces
     * the first.
     */
    int notifyId = 101;//id，通知唯一标记
    private NotificationCompat.Builder mBuilder;


    private void initNotify() {
        mNotificationManager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        //与channelId对应的是NotificationChannel的id
        String channelId = "channel_download";
        // Notification channels exist from Android 8.0 on. Below that, NotificationCompat ignores
        // the channelId passed to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//Android8.0以上
            String channelName = "下载消息";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.setShowBadge(false);//是否显示角标
            mNotificationManager.createNotificationChannel(notificationChannel);
        }

        mBuilder = new NotificationCompat.Builder(App.getAppContext(), channelId);
        // Tapping the progress notification fires an empty Intent. showIntentApkNotify later
        // replaces it with the install intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(App.getAppContext(), 1, new Intent(), 0);
        mBuilder.setWhen(System.currentTimeMillis())  //通知被创建的时间
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOngoing(false)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setSmallIcon(R.mipmap.ic_launcher);
    }

    private void showProgressNotify() {
        // Rebuilds the manager, channel and builder each time a download starts.
        initNotify();
        mBuilder.setContentTitle("明途课堂").setOnlyAlertOnce(true).setSmallIcon(R.mipmap.ic_launcher).setContentText("明途课堂更新下载").setTicker("ticker");
        // The true flag makes the bar indeterminate, so the stored progress value is not shown
        // until the copy loop posts real percentages.
        mBuilder.setProgress(100, progress, true);
        mNotificationManager.notify(notifyId, mBuilder.build());
    }

    private void showIntentApkNotify() {
        // Reuses the builder from showProgressNotify, so this must run after that method.
        mBuilder.setAutoCancel(true)
                .setContentTitle("明途课堂")
                .setContentText("下载完成，点击安装")
                .setTicker("")
                .setProgress(100, 100, false);
        Intent apkIntent = new Intent(Intent.ACTION_VIEW);
        File saveFile = new File(saveFileName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //获取provider声明时的authorities属性值
            String authority = ContextUtil.getPackageName() + ".fileprovider";
            Uri apkUri = FileProvider.getUriForFile(App.getAppContext(), authority, saveFile);
            apkIntent = new Intent(Intent.ACTION_VIEW);
            apkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            apkIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            apkIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            apkIntent.setDataAndType(Uri.fromFile(saveFile), "application/vnd.android.package-archive");
            apkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // FLAG_UPDATE_CURRENT makes an existing PendingIntent with request code 0 take this
        // intent's extras.
        PendingIntent contextIntent = PendingIntent.getActivity(App.getAppContext(), 0, apkIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(contextIntent);
        mNotificationManager.notify(notifyId, mBuilder.build());
    }

    public void openAPKFile() {
        if (mNotificationManager != null) {
            // Removes the download notification before the installer launches and, on 8.0+,
            // deletes its channel as well.
            mNotificationManager.cancelAll();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mNotificationManager.deleteNotificationChannel("channel_download");
            }
        }
        final String mimeDefault = "application/vnd.android.package-archive";
        File apkFile = null;
        if (!TextUtils.isEmpty(saveFileName)) {
            apkFile = new File(Uri.parse(saveFileName).getPath());
        }
        if (apkFile == null) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //版本在7.0以上是不能直接通过uri访问的
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);   //添加临时读权限
                Uri contentUri = FileProvider.getUriForFile(mActivity,
                        ContextUtil.getPackageName() + ".fileprovider",
                        apkFile);
                intent.setDataAndType(contentUri, mimeDefault);
                //在高于8的版本的手机中判断是否允许安装第三方应用，没有则先开启权限
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Without install permission the user is sent to the settings screen and no
                    // install starts. The result returns to mActivity under
                    // Activity.CODE_INSTALL_APK, and nothing in this class reopens the installer.
                    boolean hasInstallPermission = mActivity.getPackageManager().canRequestPackageInstalls();
                    if (!hasInstallPermission) {
                        startInstallPermissionSettingActivity();
                        return;
                    }
                }
            } else {
                intent.setDataAndType(
                        Uri.fromFile(apkFile), mimeDefault);
            }
            mActivity.startActivity(intent);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * 通知用户 开启允许来自未知来源的应用的权限
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startInstallPermissionSettingActivity() {
        //注意这个是8.0新API
        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + ContextUtil.getPackageName()));
        mActivity.startActivityForResult(intent, Activity.CODE_INSTALL_APK);
    }

    /**
     * The last download percentage computed, written by the copy thread and also passed to the
     * builder by showProgressNotify.
     */
    private int progress;

    private void getDownLoadFile(String url) {
        // Clears the flag set by a previous completion so the new copy loop can run.
        canceled = false;
        showProgressNotify();
        Call<ResponseBody> call = RetrofitClient.getService().downloadFile(url);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    // Disk writing runs on a new thread, so the Retrofit callback returns at once.
                    // The boolean result of writeResponseBodyToDisk is discarded.
                    new Thread(() -> writeResponseBodyToDisk(response.body())).start();
                } else {
                    Toast.makeText(App.getAppContext(), "链接错误", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(App.getAppContext(), "链接错误", Toast.LENGTH_SHORT).show();
            }
        });

    }

    private boolean writeResponseBodyToDisk(ResponseBody body) {
        try {
            File saveDir = new File(savePath);
            if (!saveDir.exists()) {
                saveDir.mkdirs();
            }

            File apkFile = new File(saveFileName);

            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                byte[] buffer = new byte[1024];

                // When the body reports no length (-1), progress comes out negative. No update is
                // posted then, and the loop ends only at end of stream, without the install step.
                long fileSize = body.contentLength();
                long fileSizeDownloaded = 0;

                inputStream = body.byteStream();
                outputStream = new FileOutputStream(apkFile);
                int nextNotifyProgress = 5;
                while (true) {
                    if (canceled) {
                        break;
                    }
                    int read = inputStream.read(buffer);

                    if (read == -1) {
                        break;
                    }

                    outputStream.write(buffer, 0, read);

                    fileSizeDownloaded += read;
                    // For example, 5,120 of 10,240 bytes gives 50. With nextNotifyProgress at 50 a
                    // notification is posted and the next threshold becomes 55.
                    progress = (int) ((float) fileSizeDownloaded / fileSize * 100);
                    // Reaching exactly 100 ends the loop: the notification becomes the install
                    // link, canceled stops further reads, and the installer is opened from this
                    // download thread.
                    if (progress != 100){
                        // 每增加5%更新一次通知进度
                        if (progress >= nextNotifyProgress) {
                            // The next threshold is 5 points above the value just shown, not the
                            // next multiple of 5.
                            nextNotifyProgress = progress + 5;
                            mBuilder.setProgress(100, progress, false);
                            mBuilder.setContentText("已下载完成" + progress + "%");
                            mNotificationManager.notify(notifyId, mBuilder.build());
                        }
                    }else {
                        showIntentApkNotify();
                        canceled = true;
                        openAPKFile();
                        break;
                    }

                }

                outputStream.flush();

                // Also returns true when the loop stopped because canceled was set.
                return true;
            } catch (IOException e) {
                return false;
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (IOException e) {
            return false;
        }
    }
}
