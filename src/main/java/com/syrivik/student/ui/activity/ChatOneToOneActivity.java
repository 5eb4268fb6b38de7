/*
 * Runs a student's one-to-one live class screen. It reads class credentials from the launching
 * intent, joins an audio/video channel through the Agora RTC engine, and opens a WebSocket to the
 * class server, which streams whiteboard traces. Each trace record is kept per page in `list` as
 * newline-joined JSON lines, replayed on demand, and turned into numbered Messages for MyHandler,
 * which applies them to PaletteView, the background image or PDF, and the status overlays on the
 * UI thread. A 3-second heartbeat triggers reconnect when no server message arrived between two
 * ticks, and leaveChannel tears down the socket, timer, RTC engine and receivers. Students can
 * also pick or shoot a photo, crop, compress and upload it, and the returned URL becomes a new
 * page that is reported to the server.
 */
package com.syrivik.student.ui.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.barteksc.pdfviewer.PDFView;
import com.umeng.analytics.MobclickAgent;
import com.syrivik.student.R;
import com.syrivik.student.app.MyApp;
import com.syrivik.student.network.ApiService2;
import com.syrivik.student.ShengWang.HeadsetBroadcastReceiver;
import com.syrivik.student.ShengWang.ConnectionListener;
import com.syrivik.student.ShengWang.ConnectionStateNotifier;
import com.syrivik.student.utils.DimenUtils;
import com.syrivik.student.utils.DownloadUtils;
import com.syrivik.student.utils.LoginPreferences;
import com.syrivik.student.utils.MD5Utils;
import com.syrivik.student.utils.ZipUtils;
import com.syrivik.student.widet.DragLayout;
import com.syrivik.student.widet.PaletteView;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * Implements ConnectionListener so that ConnectionStateNotifier, registered in registerBroadCast,
 * can report headset plug changes to onConnectionChanged.
 */
public class ChatOneToOneActivity extends AppCompatActivity implements View.OnClickListener,
        ConnectionListener {

    /**
     * Request codes 22 and 23 are distinct so onRequestPermissionsResult can tell the audio answer
     * from the camera answer and chain them.
     */
    private static final int PERMISSION_REQ_ID_RECORD_AUDIO = 22;
    private static final int PERMISSION_REQ_ID_CAMERA = PERMISSION_REQ_ID_RECORD_AUDIO + 1;
    /**
     * Static, so one value is shared by every instance of this activity. When false, live draw
     * records from traceUpdate are queued in undrawlist instead of being replayed at once.
     */
    private static boolean drawStatus = true;//是否画线
    private static final String LOG_TAG = ChatOneToOneActivity.class.getSimpleName();
    /**
     * Real display size in pixels, filled by initScreenParams. It feeds the 16:9 board size,
     * DragLayout, PaletteView and the touch band in dispatchTouchEvent.
     */
    private int screenWidth, screenHeight;
    /**
     * Request codes for onActivityResult: gallery pick (0), camera shot (1) and crop (2).
     */
    private static final int CROP_REQUEST_CODE = 2;//裁剪
    private static final int RESULT_LOAD_IMAGE = 0;// 相册
    private static final int RESULT_CAMERA_IMAGE = 1;// 拍照
    private static final String TGA = "ChatOneToOneActivity";
    /**
     * Sent as the "request" form field next to the image in postphoto. It names the remote method
     * and the "courseware" sub-folder for the upload.
     */
    private static final String POST_STRING = "{\n" +
            "  \"id\": 1,\n" +
            "  \"method\": \"Common/File.upload\",\n" +
            "  \"params\": {\n" +
            "    \"name\": \"file\",\n" +
            "    \"sub\": \"courseware\"\n" +
            "  }\n" +
            "}";
    private ImageView myBackBt;
    private ImageView myTeacherVideo;
    private Button myVoice;
    private Button myStudentVideo;
    private Button myPostBt; // 图片 拍照 本地照相
    private RelativeLayout.LayoutParams layoutParams;
    /**
     * Toggle states read by onClick before each flip. Teacher video starts shown, the microphone
     * starts on, and the student camera starts off, which matches muteLocalVideoStream(true) in
     * setupLocalVideo.
     */
    private boolean isTeacherVideo = true;
    private boolean isVoice = true;
    private boolean isStudentVideo = false;
    private RelativeLayout myTopView;
    private RelativeLayout myBottomView;
    private GifImageView myWhiteBoardLoading;
    private TextView myLoadingText;
    private ImageView myTeacherLeave;
    /**
     * Set true by every incoming socket message and cleared after each Ping. If it is still false
     * at the next tick, no message came in during that 3-second window and sendHeartbeat
     * reconnects.
     */
    boolean isHeartBeat = true; // 心跳判断
    //教师数据
    private String channelName, channelKey, courseId, secret, courseName, ip, uid;
    /**
     * Seconds already elapsed in the lesson, read from deltaSecond in traceInitStudent. updateTime
     * uses it to backdate the chronometer.
     */
    private long chattime = 0; // 课程已上时间单位秒
    /**
     * Blocks overlapping reconnects, since both onClose and the heartbeat call reconnect.
     * leaveChannel sets it for good so that closing the socket does not start a new connection.
     */
    private Boolean lockReconnect = false;
    public CountDownTimer countDownTimer;
    /**
     * Reconnect budget. Each reconnect call decrements it, and reaching 0 ends the lesson with a
     * dialog. traceInitStudent resets it to 3 when it rebuilds pages that were already loaded,
     * which happens after a successful reconnect.
     */
    private int reconnectMax = 3;
    private int redownloadMax = 3;
    /**
     * Milliseconds the top and bottom bars stay visible after the last touch-up before startAD
     * hides them.
     */
    private long advertisingTime = 3000;
    private boolean isFirstLead;
    String mCurrentPhotoPath;
    File storageDir;
    private Uri carmerauri;
    private ImageView myLeadView;
    private ImageView myKnow;
    private String mCropFilePath;
    private boolean isClassBegin;
    private RelativeLayout chat_view;
    private TextView myCouresTitle;
    /**
     * Created eagerly. reconnect and leaveChannel cancel it and set it to null, and setTimer
     * creates a new one when the next message arrives.
     */
    private Timer timer = new Timer();
    /**
     * A non-null task means the heartbeat is already scheduled, so setTimer does nothing on later
     * messages.
     */
    private TimerTask task;
    protected ApiService2 zdApi = MyApp.zdApi;

    /**
     * Static, and replaced by each initStuJosn call, so after a reconnect every sender uses the
     * newest socket.
     */
    public static WebSocketClient mStuSocketClient;
    /**
     * One StringBuilder per page, indexed by page number. Each holds the page's insert record as
     * its first line, followed by its draw, redo, undo and clear records, one per line.
     */
    LinkedList<StringBuilder> list = new LinkedList<StringBuilder>();
    /**
     * Draw records received while drawStatus was false. drawList replays them and then replaces
     * this list with an empty one.
     */
    LinkedList<String> undrawlist = new LinkedList<String>();
    /**
     * Background URL of each page, kept at the same index as list. downloadAll uses it to prefetch
     * courseware files.
     */
    LinkedList<String> coursewarelist = new LinkedList<String>();
    /**
     * -1 means no page exists yet. The first insertData moves it to 0.
     */
    int currentPage = -1;
    /**
     * Next entry of coursewarelist to prefetch. It is never reset, so a later downloadAll
     * continues from where the previous run stopped.
     */
    int downloadIndex = 0;
    private PaletteView mPaletteView;
    private ImageView myBackGround;
    private PDFView pdfView;
    private MyHandler mHandler;
    private HeadsetBroadcastReceiver mHeadsetListener;
    /**
     * Size of the largest 16:9 area that fits the screen, computed in initScreenParams and passed
     * to PaletteView.
     */
    private int testHeight;
    private int testWidth;
    private LocalBroadcastManager localBroadcastManager;
    private IntentFilter intentFilter;
    private LocalReceiver localReceiver;
    private RtcEngine mRtcEngine;
    private FrameLayout container;
    private Chronometer chronometer;
    /**
     * Upload timestamp in seconds since the epoch, written into the insert record that postphoto
     * sends.
     */
    private long timecurrentTimeMillis;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isShowLeadView();
        registerBroadCast();
        // Must run before initView, which shows courseName, and before initStuJosn and
        // joinChannel, which read ip, courseId, secret, channelKey, channelName and uid.
        setClassData();
        setContentView(R.layout.chat_one_to_one_activity_old);
        initView();
        // Creates storageDir and mHandler. initViewData reads storageDir, and every socket and
        // download path posts to mHandler, so this must come first.
        initData();
        setListener();
        // Runs after initView because it resizes chat_view, and before initViewData, which passes
        // the computed sizes on.
        initScreenParams();
        // Finishes the activity when storage access is missing, although onCreate still runs to
        // the end. The RTC engine starts here only if audio and camera are both already granted;
        // otherwise it starts from onRequestPermissionsResult.
        reqPermissions();
        initPhotoError();
        initViewData();
        // The socket opens last, so views and the handler exist before any trace message arrives.
        initStuJosn();
        hideNavButton();
    }

    private void initViewData() {

        // File.toString has no trailing separator, so this yields
        // /mnt/sdcard/ClassroomApp/Lessonstmp.jpg. The crop step writes to that path, and
        // compressfile reads it back.
        mCropFilePath = storageDir + "tmp.jpg";
        // Shows elapsed time against a fixed 55:00 label, for example "12:34/55:00".
        chronometer.setFormat("%s/" + "55:" + "00");
        DragLayout.setScreenSize(screenWidth, screenHeight);
        PaletteView.setCanvasParams(screenWidth, screenHeight, testWidth, testHeight, 1);
    }

    private void reqPermissions() { // 权限
        // Storage is only checked here, never requested. If it is missing, noPermission shows a
        // toast and finishes.
        int permission = ActivityCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permission != PackageManager.PERMISSION_GRANTED) {
            noPermission();
        }
        // The overload below requests a missing permission and returns false. The && skips the
        // camera check until audio is granted, and onRequestPermissionsResult then asks for the
        // camera.
        if (checkSelfPermission("android.permission.RECORD_AUDIO", PERMISSION_REQ_ID_RECORD_AUDIO) &&
                checkSelfPermission("android.permission.CAMERA", PERMISSION_REQ_ID_CAMERA)) {
            initAgoraEngineAndJoinChannel();
        }
    }

    private void initScreenParams() { // 获取屏幕宽、高
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        // Fits the largest 16:9 box using integer division. For 2340x1080, 146 > 120, so the
        // height stays 1080 and the width becomes 120*16 = 1920. For 1080x1920, 67 < 213, so the
        // width stays 1080 and the height becomes 67*9 = 603.
        if (screenWidth / 16 > screenHeight / 9) {
            testHeight = screenHeight;
            testWidth = (screenHeight / 9) * 16;
            layoutParams = new RelativeLayout.LayoutParams((screenHeight / 9) * 16, screenHeight);
        } else {
            testWidth = screenWidth;
            testHeight = (screenWidth / 16) * 9;
            layoutParams = new RelativeLayout.LayoutParams(screenWidth, (screenWidth / 16) * 9);
        }
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        chat_view.setLayoutParams(layoutParams);
    }

    /**
     * A .nomedia file tells the media scanner to skip this folder, so downloaded courseware images
     * stay out of the gallery. initFile has already created the parent folder through mkdirs on
     * Lessons.
     */
    private void mkNoMediaFile() {   //  解决启动图库诈屎
        File fApp = new File("/mnt/sdcard/ClassroomApp/", ".nomedia");
        if (!fApp.exists()) {
            try {
                fApp.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void registerBroadCast() {  //注册广播
        // The system headset receiver is registered once and removed in leaveChannel. The local
        // receiver listens for "com.update.draw.list" and flushes queued strokes.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectionStateNotifier.getInstance().addListener(this);
        if (mHeadsetListener == null) {
            mHeadsetListener = new HeadsetBroadcastReceiver();
            registerReceiver(mHeadsetListener, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        }
        intentFilter = new IntentFilter();
        intentFilter.addAction("com.update.draw.list");
        localReceiver = new LocalReceiver();
        localBroadcastManager.registerReceiver(localReceiver, intentFilter);
    }

    private void initView() { //绑定控件
        myBackBt = findViewById(R.id.my_back_button);
        myTeacherVideo = findViewById(R.id.my_teacher_video);
        myVoice = findViewById(R.id.my_voice_button);
        myStudentVideo = findViewById(R.id.my_student_video);
        myPostBt = findViewById(R.id.my_post_button);
        myTeacherLeave = findViewById(R.id.my_teacher_leave);
        myTopView = findViewById(R.id.top_video_view);
        // The top and bottom bars start hidden. dispatchTouchEvent toggles them and startAD hides
        // them again.
        myTopView.setVisibility(View.GONE);
        myBottomView = findViewById(R.id.bottom_video_view);
        myBottomView.setVisibility(View.GONE);
        myWhiteBoardLoading = findViewById(R.id.whiteboard_loading);
        myLoadingText = findViewById(R.id.loading_text);
        myLeadView = findViewById(R.id.lead_view2);
        myKnow = findViewById(R.id.my_know);
        myCouresTitle = findViewById(R.id.coures_title);
        container = findViewById(R.id.local_video_view_container);
        chat_view = findViewById(R.id.chat_video_view);
        myBackGround = findViewById(R.id.background);
        mPaletteView = findViewById(R.id.palette);
        mPaletteView.setMode(PaletteView.DrawMode.DRAW);
        chronometer = findViewById(R.id.video_chat_time);
        pdfView = findViewById(R.id.pdfview);
        // Upload stays disabled until MyHandler's message 11 finds the class begun.
        myPostBt.setClickable(false);
        myCouresTitle.setText(courseName);
    }

    private void setListener() { // 点击事件
        myBackBt.setOnClickListener(this);
        myTeacherVideo.setOnClickListener(this);
        myVoice.setOnClickListener(this);
        myStudentVideo.setOnClickListener(this);
        myPostBt.setOnClickListener(this);
        myLeadView.setOnClickListener(this);
        myKnow.setOnClickListener(this);
    }

    private void initData() {
        initFile();
        mkNoMediaFile();
        // The no-argument Handler binds to the current thread's Looper. onCreate runs on the main
        // thread, so every message is handled on the UI thread.
        if (mHandler == null) {
            mHandler = new MyHandler(this);
        }
    }

    private void initFile() {   //判断目录文件夹
        // Same folder that getHttpBitmap and downloadAllThread use for cached courseware named by
        // URL hash.
        File file = new File("/mnt/sdcard/ClassroomApp/Lessons");

        if (!file.exists()) {
            file.mkdirs();
        }
        storageDir = file;
    }

    private void noPermission() { // 权限提示
        showLongToast("请设置存储、音频、相机权限，否则无法正常上课哦！");
        finish();
    }

    private void initPhotoError() {  //  解决相机拍照错误
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
    }

    private void hideNavButton() { // 防止顶部、底部黑条
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            View v = this.getWindow().getDecorView();
            // The immersive flags hide the navigation bar, and the layout flags let content extend
            // under the system bars so no black strips appear.
            int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            v.setSystemUiVisibility(uiOptions);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    private void setClassData() { // 获取教师数据
        try {
            // Expects JSON shaped as {"result":{channelName, channelKey, courseId, secret,
            // courseName, ip, uid}}. On a missing key, fields read before it keep their values and
            // the rest stay null.
            String data = getIntent().getStringExtra("teacherdata");
            if (TextUtils.isEmpty(data)) {
                showLongToast("教师数据为空");
                return;
            }
            JSONObject jsonObject = new JSONObject(data);
            JSONObject result = jsonObject.getJSONObject("result");
            channelName = result.getString("channelName");
            channelKey = result.getString("channelKey");
            courseId = result.getString("courseId");
            secret = result.getString("secret");
            courseName = result.getString("courseName");
            ip = result.getString("ip");
            uid = result.getString("uid");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void getHttpBitmap(final String url, final boolean isWho) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocks this worker thread until DownloadUtils finishes. The path below is
                // rebuilt with the same rule downloadAllThread uses to name files.
                DownloadUtils.download(url);
                // Any URL that does not end in .pdf maps to a .png name. A .jpg URL is therefore
                // cached with a .png suffix, which updateBack treats as an image.
                String filetype = ".png";
                if (url.endsWith(".pdf")) {
                    filetype = ".pdf";
                }
                String fileName = "/mnt/sdcard/ClassroomApp/Lessons/"
                        + MD5Utils.string2md5(url) + filetype;
                Message msginsert = new Message();
                msginsert.what = 6;
                Bundle bundle = new Bundle();
                bundle.putString("path", fileName);
                // Message 6 carries the local path plus "updata". True makes MyHandler clear the
                // palette before swapping the background; false keeps replayed strokes.
                bundle.putBoolean("updata", isWho);
                msginsert.setData(bundle);
                mHandler.sendMessage(msginsert);
            }
        }).start();
    }

    private void initStuJosn() {

        // The StudentIn message is built once here with courseId and secret. Every new socket
        // opened by reconnect sends it again from onOpen.
        String url = "ws://" + ip + ":22777/course";
        final String studentInMessage = "{\"method\":\"StudentIn\",\"params\":{\"courseId\":\"" + courseId + "\",\"secret\":\"" + secret + "\"}}";

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The anonymous client is assigned to the static field before connect, so
                    // onOpen's send goes through the field to this same client.
                    mStuSocketClient = new WebSocketClient(new URI(url), new Draft_6455()) {
                        @Override
                        public void onOpen(ServerHandshake handshakedata) {
                            mStuSocketClient.send(studentInMessage);
                        }

                        @Override
                        public void onMessage(String message) {
                            try {
                                // Any message counts as proof of life, so the heartbeat is
                                // satisfied even by trace data. setTimer starts the Ping schedule
                                // after the first message.
                                isHeartBeat = true;
                                parseJSONWithJSONObject(message);
                                setTimer();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onClose(int code, String reason, boolean remote) {
                            // Routes every close, including closes this class triggers itself,
                            // into reconnect, where lockReconnect filters out unwanted retries.
                            ChatOneToOneActivity.this.reconnect();
                            Log.d(TGA, "mStuSocketClient onclose" + reason);
                        }

                        @Override
                        public void onError(Exception ex) {

                            Log.d(TGA, "mStuSocketClient onerror" + ex);
                        }
                    };
                    mStuSocketClient.connect();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    Log.d(TGA, "mStuSocketClient URISyntaxException " + e);
                }
            }
        }).start();

    }

    /**
     * After the first message, schedules sendHeartbeat every 3000 ms with no initial delay. Later
     * calls see a non-null task and return.
     */
    final void setTimer() {
        //心跳发送
        if (timer == null) {
            timer = new Timer();
        }
        if (task == null) {
            task = new TimerTask() {
                public void run() {
                    try {
                        sendHeartbeat();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            timer.schedule(task, 0, 3000);
        }
    }

    private void sendHeartbeat() {
        // Runs on the Timer thread. Tick 0 sends Ping and clears the flag. A message then sets it
        // again and tick 3 s sends the next Ping. With no message in between, the next tick
        // reconnects.
        if (isHeartBeat) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("method", "Ping");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mStuSocketClient.send(jsonObject.toString());
            isHeartBeat = false;
        } else {
            reconnect();
        }
    }

    final void reconnect() {   //断连重试
        // Stops the heartbeat first, so no tick can re-enter while a reconnect is pending.
        if (task != null) {
            task.cancel();
            task = null;
        }
        if (timer != null) {
            timer.purge();
            timer.cancel();
            timer = null;
        }
        if (lockReconnect) {
            return;
        } else {
            // With the budget at 3, the first two calls retry and the third ends the lesson with
            // the exit dialog.
            reconnectMax--;
            if (reconnectMax <= 0) {
                lockReconnect = true;
                // reconnect runs on the Timer or socket thread. prepare and loop give that thread
                // a message queue so the AlertDialog can be built there, and loop keeps the thread
                // serving that queue.
                Looper.prepare();
                mStuSocketClient.close();
                showExitDialog("无法获取数据，请连接网络后重试哦");
                Looper.loop();
                return;
            } else {
                lockReconnect = true;
                new Thread() {
                    @Override
                    public void run() {
                        Looper.prepare();
                        try {
                            // Closing the old client fires its onClose, which calls reconnect
                            // again. That call returns at the lock check because lockReconnect is
                            // still true. After 2 s a new socket is opened and the lock is
                            // released.
                            mStuSocketClient.close();
                            Thread.sleep(2000);
                            initStuJosn();
                            lockReconnect = false;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Looper.loop();
                    }
                }.start();
            }
        }
    }

    private void showExitDialog(String message) {
        // Not cancelable, so OK, which finishes the activity and leaves the channel, is the only
        // way out.
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage(message)
                .setPositiveButton("确定", (dialog, which) -> {
                    finish();
                    leaveChannel();
                }).setCancelable(false)
                .show();
    }

    final void parseJSONWithJSONObject(String message) throws JSONException {
        JSONObject jsonObject = new JSONObject(message);
        // Dispatches on the server's "type" field. Types not listed are ignored, and a message
        // without "type" throws JSONException, which onMessage only prints.
        String type = jsonObject.getString("type");
        switch (type) {
            case "traceInitStudent":
                // A repeated init after a reconnect rebuilds pages from scratch. The non-empty
                // list marks a reconnect, so the reconnect budget is restored here.
                if (list.size() != 0) {
                    list.clear();
                    currentPage = -1;
                    reconnectMax = 3;
                }
                // 报文
                JSONObject initContent = jsonObject.getJSONObject("content");
                Boolean teacherIn = initContent.getBoolean("teacherIn");
                Boolean classBegun = initContent.getString("status").equals("1");
                isClassBegin = classBegun;
                // Maps two flags to overlays. Teacher in but class not begun gives 10 (wait).
                // Class begun but teacher away gives 9 (teacher left, board cleared). Both give
                // 11, and neither gives 8 (teacher not entered).
                if (teacherIn || classBegun) {
                    if (teacherIn && !classBegun) {  //等待上课
                        Message msgwait = new Message();
                        msgwait.what = 10;
                        mHandler.sendMessage(msgwait);
                    } else if (!teacherIn && classBegun) {
                        Message msgleave = new Message();  //老师离开
                        msgleave.what = 9;
                        mHandler.sendMessage(msgleave);
                    } else {
                        Message msggone = new Message();  //老师来了，上课了
                        msggone.what = 11;
                        mHandler.sendMessage(msggone);
                    }
                } else {
                    // 等待老师
                    Message msgenter = new Message();
                    msgenter.what = 8;
                    mHandler.sendMessage(msgenter);
                }

                // The full history arrives gzip-compressed, one JSON record per line. Insert adds
                // a page after the current one, page moves currentPage, and the other types append
                // to the current page. For example, insert, draw, insert, draw, page 0 leaves
                // list[0] = insert+draw, list[1] = insert+draw and currentPage 0.
                String gzipTrace = initContent.getString("trace");
                String unGzipStr = ZipUtils.decompressForGzip(gzipTrace);
                chattime = initContent.getInt("deltaSecond"); // 课程已上时间
                String[] traceLines = unGzipStr.split("\n");
                for (int i = 0; i < traceLines.length; i++) {
                    JSONObject record = new JSONObject(traceLines[i]);
                    String recordType = record.getString("type");
                    int opType;
                    switch (recordType) {
                        case "insert":
                            opType = 0;
                            break;
                        case "page":
                            opType = 1;
                            break;
                        case "draw":
                            opType = 2;
                            break;
                        case "redo":
                            opType = 3;
                            break;
                        case "undo":
                            opType = 4;
                            break;
                        case "clear":
                            opType = 5;
                            break;
                        default:
                            opType = -1;
                    }
                    switch (opType) {
                        case 0:    //插入课本
                            insertData(String.valueOf(record));
                            break;
                        case 1:
                            // Page records only move the index. They are never stored in any
                            // page's text, and nothing is drawn during this rebuild.
                            updatePage(record.getInt("page"));//换页
                            break;
                        case 2:
                            updateStu(String.valueOf(record)); // 绘画
                            break;
                        case 3:
                            updateStu(String.valueOf(record)); // 取消撤回
                            break;
                        case 4:
                            updateStu(String.valueOf(record));  // 撤回
                            break;
                        case 5:
                            updateStu(String.valueOf(record));  //清屏
                            break;
                    }
                }
                // Prefetches every page background on a worker thread so later page switches can
                // find the files cached.
                downloadAll();
                // Draws the current page only when the teacher is present and the lesson has
                // begun. Otherwise teacherIn or classBegin draws it later.
                if (teacherIn && classBegun) {
                    drawCurrPage(list.get(currentPage).toString());
                }

                break;

            case "traceUpdate":// 老师绘画数据
                JSONObject updateContent = jsonObject.getJSONObject("content");
                // Unlike the init trace, live updates arrive as a plain JSON array string of
                // records.
                String traceJson = updateContent.getString("trace");
                JSONArray traceArray = new JSONArray(traceJson);
                for (int i = 0; i < traceArray.length(); i++) {
                    JSONObject record = traceArray.getJSONObject(i);
                    String recordType = record.getString("type");
                    int opType;
                    switch (recordType) {
                        case "draw":
                            opType = 0;
                            break;
                        case "redo":
                            opType = 1;
                            break;
                        case "undo":
                            opType = 2;
                            break;
                        case "clear":
                            opType = 3;
                            break;
                        case "page":
                            opType = 4;
                            break;
                        case "insert":
                            opType = 5;
                            break;
                        default:
                            opType = -1;
                    }
                    switch (opType) {
                        case 0:
                            // Each live record is first stored on the current page, so a later
                            // redraw of this page reproduces it.
                            updateStu(String.valueOf(record));
                            if (drawStatus) {
                                String color = record.getString("color");
                                JSONArray path = record.getJSONArray("path");
                                for (int j = 0; j < path.length(); j++) {
                                    JSONArray point = path.getJSONArray(j);
                                    double x = point.getDouble(0);
                                    double y = point.getDouble(1);
                                    // One message 1 per point, where j is the point index and l
                                    // the point count, lets PaletteView rebuild the stroke point
                                    // by point. These live points carry no pressure value.
                                    Message msg = new Message();
                                    msg.what = 1;
                                    Bundle bundle = new Bundle();
                                    bundle.putFloat("x", (float) x);
                                    bundle.putFloat("y", (float) y);
                                    bundle.putInt("j", j);
                                    bundle.putInt("l", path.length());
                                    bundle.putString("color", color);
                                    msg.setData(bundle);
                                    mHandler.sendMessage(msg);
                                }

                            } else {
                                // With drawing paused, the stroke is already stored on its page
                                // and waits here until LocalReceiver triggers drawList.
                                undrawlist.add(String.valueOf(record));
                            }
                            break;
                        case 1:
                            updateStu(String.valueOf(record));
                            Message msgredo = new Message();
                            // Live redo, undo and clear map to handler codes 2, 3 and 4. Code 4
                            // calls markErase, which differs from code 5, used for a page switch.
                            msgredo.what = 2;
                            mHandler.sendMessage(msgredo);
                            break;
                        case 2:
                            updateStu(String.valueOf(record));
                            Message msgundo = new Message();
                            msgundo.what = 3;
                            mHandler.sendMessage(msgundo);
                            break;
                        case 3:
                            updateStu(String.valueOf(record));
                            Message msgclear = new Message();
                            msgclear.what = 4;
                            mHandler.sendMessage(msgclear);
                            break;
                        case 4:
                            // Switches page by clearing the palette (message 5), then replaying
                            // the target page's stored text. Its insert record reloads that page's
                            // background.
                            updatePage(record.getInt("page"));
                            //清屏
                            Message msgpage = new Message();
                            msgpage.what = 5;
                            mHandler.sendMessage(msgpage);
                            drawCurrPage(list.get(currentPage).toString());
                            break;
                        case 5:
                            insertData(String.valueOf(record));
                            // org.json returns the text "null" for a JSON null, and that case
                            // posts a null path, which updateBack shows as a white background.
                            String viewurl = record.getString("bg");
                            if (!viewurl.equals("null")) {
                                getHttpBitmap(viewurl, true);
                            } else {
                                Message msginsert = new Message();
                                msginsert.what = 6;
                                Bundle bundle = new Bundle();
                                bundle.putString("path", null);
                                bundle.putBoolean("updata", true);
                                msginsert.setData(bundle);
                                mHandler.sendMessage(msginsert);
                            }
                            break;
                    }
                }
                Message refreshmsg = new Message();
                // Message 7 after the whole batch hides the loading overlay and invalidates the
                // palette once.
                refreshmsg.what = 7;
                mHandler.sendMessage(refreshmsg);
                break;

            case "teacherIn": // 老师进来了
                // 画老师存下的图
                Message msgin = new Message();
                msgin.what = 11;
                mHandler.sendMessage(msgin);
                // The redraw happens only if the lesson has begun, so a teacher rejoining a
                // running lesson gets the page back after message 9 cleared it.
                if (isClassBegin) {
                    drawCurrPage(list.get(currentPage).toString());
                }
                break;

            case "teacherOut": // 老师出去了
                // 绘画点关闭
                // 清空画布
                Message msgout = new Message();
                msgout.what = 9;
                mHandler.sendMessage(msgout);
                break;

            case "classBegin":
                // The flag must be set before message 11 is handled, because that branch checks
                // isClassBegin to enable upload and show the loading overlay.
                isClassBegin = true;
                Message msgbegin = new Message();
                msgbegin.what = 11;
                mHandler.sendMessage(msgbegin);
                drawCurrPage(list.get(currentPage).toString());
                break;

            case "classOver":
                leaveChannel();
                finish();
                break;

            case "kickOffline":
                // leaveChannel also sets the lock before closing the socket. On both classOver and
                // kickOffline, the socket close therefore never starts a reconnect.
                lockReconnect = true;
                leaveChannel();
                finish();
                break;

            case "remoteNoCapture":  //远程对方关闭
                // Hides the teacher's video surface, the same as an RTC mute event.
                onRemoteUserVideoMuted(true);
                break;
        }
    }

    private void downloadAll() {
        new Thread(() -> downloadAllThread()).start();
    }

    private void downloadAllThread() {
        String filetype = ".png";
        try {
            // Uses the same naming rule as getHttpBitmap (MD5 of the URL, .pdf or .png), so a file
            // prefetched here is found later by name and not fetched again.
            String urlt = coursewarelist.get(downloadIndex);
            if (urlt.endsWith(".pdf")) {
                filetype = ".pdf";
            }
            String fileName = "/mnt/sdcard/ClassroomApp/Lessons/"
                    + MD5Utils.string2md5(urlt) + filetype;
            File file = new File(fileName);
            if (!file.exists()) {
                URL url = new URL(urlt);
                //获取connection对象
                URLConnection conn = url.openConnection();
                //设置超时间为10秒
                conn.setConnectTimeout(10 * 1000);
                //获取输入流
                InputStream is = conn.getInputStream();

                //创建字节流
                byte[] bs = new byte[1024];
                int len;
                OutputStream os = new FileOutputStream(fileName);
                //写数据
                while ((len = is.read(bs)) != -1) {
                    os.write(bs, 0, len);
                }

                //关闭流
                os.close();
                is.close();
            }
        } catch (Exception e) {
            // In the failure branch, DownloadUtils is asked once more for the same URL while
            // redownloadMax is positive and the index is in range.
            if (redownloadMax > 0 && downloadIndex < coursewarelist.size()) {
                DownloadUtils.download(coursewarelist.get(downloadIndex)); //若下载失败，重新下载
            } else {
                redownloadMax = 3;
            }

            // 报错
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw, true);
            e.printStackTrace(pw);
            JSONObject jsonObject = new JSONObject();
            JSONObject params = new JSONObject();
            try {
                params.put("Exception", sw.getBuffer().toString());
                jsonObject.put("method", "test");
                jsonObject.put("params", params);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            if (mStuSocketClient.isOpen())
                mStuSocketClient.send(jsonObject.toString());
        }
        // Advances to the next entry and recurses on this same worker thread, one file at a time.
        downloadIndex++;
        if (downloadIndex < coursewarelist.size() - 1) {
            downloadAllThread();
        }
    }

    private void drawCurrPage(String s) throws JSONException {
        // Message 12 shows the loading overlay and restarts the chronometer from chattime before
        // the page replays. Message 7 at the end hides the overlay again.
        Message msgupdatatime = new Message();
        msgupdatatime.what = 12;
        mHandler.sendMessage(msgupdatatime);
        // The page text is the insert record followed by its later records, one JSON object per
        // line, applied in stored order.
        String[] data = s.split("\n");
        for (int i = 0; i < data.length; i++) {
            JSONObject jsonObject = new JSONObject(data[i]);
            String type = jsonObject.getString("type");
            int opType = -1;
            switch (type) {
                case "insert":
                    opType = 4;
                    break;
                case "draw":
                    opType = 0;
                    break;
                case "redo":
                    opType = 1;
                    break;
                case "undo":
                    opType = 2;
                    break;
                case "clear":
                    opType = 3;
                    break;
            }
            switch (opType) {
                case 0:    //画线
                    String color = jsonObject.getString("color");
                    JSONArray path = jsonObject.getJSONArray("path");
                    //压感数据，可能没有
                    JSONArray presses = null;
                    try {
                        presses = jsonObject.getJSONArray("presses");
                    } catch (JSONException e) {
                    }
                    for (int j = 0; j < path.length(); j++) {
                        JSONArray point = path.getJSONArray(j);
                        double x = point.getDouble(0);
                        double y = point.getDouble(1);
                        double pre = 1;
                        if (presses != null) {
                            pre = presses.getDouble(j);
                        }
                        Message msg = new Message();
                        msg.what = 1;
                        Bundle bundle = new Bundle();
                        bundle.putFloat("x", (float) x);
                        bundle.putFloat("y", (float) y);
                        bundle.putFloat("pre", (float) pre);
                        bundle.putInt("j", j);
                        bundle.putInt("l", path.length());
                        bundle.putString("color", color);
                        msg.setData(bundle);
                        mHandler.sendMessage(msg);
                    }
                    break;
                case 1:
                    Message msgredo = new Message();
                    msgredo.what = 2;
                    mHandler.sendMessage(msgredo);
                    break;
                case 2:
                    Message msgundo = new Message();
                    msgundo.what = 3;
                    mHandler.sendMessage(msgundo);
                    break;
                case 3:
                    Message msgclear = new Message();
                    msgclear.what = 4;
                    mHandler.sendMessage(msgclear);
                    break;
                case 4:     //插入新图片
                    String viewurl = jsonObject.getString("bg");
                    if (!viewurl.equals("null")) {
                        // Passes false so message 6 keeps the strokes queued in this replay. The
                        // background file arrives from a worker thread after download, so it may
                        // be swapped in after the stroke messages.
                        getHttpBitmap(viewurl, false);
                    } else {
                        Message msginsert = new Message();
                        msginsert.what = 6;
                        Bundle bundle = new Bundle();
                        bundle.putString("path", null);
                        bundle.putBoolean("updata", false);
                        msginsert.setData(bundle);
                        mHandler.sendMessage(msginsert);
                    }
                    break;
            }
        }
        Message refreshmsg = new Message();
        refreshmsg.what = 7;
        mHandler.sendMessage(refreshmsg);   //最后刷新
        // Called directly on the calling thread, after all messages for this page have been
        // queued.
        mPaletteView.setCanDraw(true);
    }

    private void updateTime() {
        // Backdates the start so the display begins at the elapsed lesson time. For example,
        // chattime 600 shows 10:00 and counts up from there.
        chronometer.setBase(SystemClock.elapsedRealtime() - (chattime * 1000)); //开始上课，时间恢复某个时间点的秒
        chronometer.start();
    }

    private void updateBack(String path) {
        // Chooses the widget by suffix: .png decodes into the ImageView and .pdf loads into
        // PDFView with swipe and double-tap off. A null path shows plain white. Any other suffix
        // changes nothing.
        if (path != null) {
            if (path.endsWith(".png")) {
                myBackGround.setVisibility(View.VISIBLE);
                pdfView.setVisibility(View.GONE);
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                myBackGround.setImageBitmap(bitmap);

            } else if (path.endsWith(".pdf")) {
                myBackGround.setVisibility(View.GONE);
                pdfView.setVisibility(View.VISIBLE);
                pdfView.fromFile(new File(path))
                        .defaultPage(1)
                        .enableDoubletap(false) // 双击放大
                        .enableSwipe(false)
                        .load();
            }
        } else {
            myBackGround.setVisibility(View.VISIBLE);
            pdfView.setVisibility(View.GONE);
            myBackGround.setImageResource(R.color.white);
        }

    }

    /**
     * Appends a newline and the record to the current page. With currentPage at -1 or past the
     * end, list.get throws, the exception is printed and the record is dropped.
     */
    public void updateStu(String s) {  // 存/更新数据
        StringBuilder newstu;
        try {
            newstu = list.get(currentPage);
            newstu.append("\n");
            newstu.append(new StringBuffer(s));
            list.set(currentPage, newstu);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updatePage(int page) { // 页数改变
        currentPage = page;
    }

    private void insertData(String s) { //插入新课本时
        // Inserts right after the current page and shifts later pages. Pages [A, B] with current 0
        // become [A, C, B] with current 1, and coursewarelist shifts the same way.
        currentPage++;//给新页面创建空间，用于存储绘画数据
        list.add(currentPage, new StringBuilder(s));
        updateCourseList(currentPage, s);
    }

    /**
     * @Description: 插入时放入课本链接，为预加载做准备
     */
    private void updateCourseList(int page, String s) {
        // Stores the record's "bg" at the same index the page took in list, so the two lists stay
        // aligned for prefetch.
        try {
            JSONObject jsonObject = new JSONObject(s);
            String url = jsonObject.getString("bg");
            coursewarelist.add(page, url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initAgoraEngineAndJoinChannel() {
        // Order matters: the engine must exist before video is enabled and configured, and the
        // local renderer is set up before joining.
        initializeAgoraEngine();
        setupVideoProfile();
        setupLocalVideo();
        joinChannel();
    }

    /**
     * Callbacks that touch views hop to the UI thread with runOnUiThread before using container.
     */
    private final IRtcEngineEventHandler mRtcEventHandler = new IRtcEngineEventHandler() {
        @Override
        public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
            // The teacher's view is created on the first decoded remote frame, not when the user
            // joins.
            runOnUiThread(() -> setupRemoteVideo(uid));
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            // An offline teacher is handled like a mute: the surface is hidden but stays in the
            // container.
            runOnUiThread(() -> onRemoteUserVideoMuted(true));
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {
        }

        @Override
        public void onUserMuteVideo(int uid, boolean muted) {
            runOnUiThread(() -> onRemoteUserVideoMuted(muted));
        }

        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            Log.d(TGA, "onJoinChannelSuccess");
        }

        @Override
        public void onWarning(int warn) {
            Log.d(TGA, "onWarning = " + warn);
        }

        @Override
        public void onError(int err) {
            // Any engine error ends the lesson through the same non-cancelable exit dialog.
            runOnUiThread(() -> showExitDialog("加入声音频道错误，请重新尝试哦"));
            Log.d(TGA, "onError =" + err);
        }
    };

    private void initializeAgoraEngine() {
        try {
            // The app id comes from a string resource. Creation failure is rethrown as
            // RuntimeException, which stops the activity during setup.
            mRtcEngine = RtcEngine.create(getBaseContext(), getString(R.string.private_app_id), mRtcEventHandler);
        } catch (Exception e) {
            Log.e(LOG_TAG, Log.getStackTraceString(e));

            throw new RuntimeException("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e));
        }
    }

    private void setupVideoProfile() {
        mRtcEngine.enableVideo();
        // Sends 480x360 video at 30 fps, with orientation adapting to the device.
        mRtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(
                480,
                360,
                VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_30,
                0,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE));
    }

    private void setupLocalVideo() { // 自己视频
        // The local camera stream starts muted. The student enables it from the student video
        // button in onClick.
        mRtcEngine.muteLocalVideoStream(true);
        SurfaceView surface = RtcEngine.CreateRendererView(getBaseContext());
        mRtcEngine.setupLocalVideo(new VideoCanvas(surface, 3, 0));
    }

    private void joinChannel() {
        // uid is parsed from the class data, so a missing or non-numeric uid throws
        // NumberFormatException here.
        mRtcEngine.joinChannel(channelKey, channelName, "", Integer.valueOf(uid));
    }

    private void setupRemoteVideo(int uid) {
        mRtcEngine.muteRemoteVideoStream(uid, false);
        // Drops any earlier remote surface, so the container holds at most one child, which
        // onRemoteUserVideoMuted reads as child 0.
        container.removeAllViews();
        SurfaceView surface = RtcEngine.CreateRendererView(getBaseContext());
        // Puts this SurfaceView above the window's other surface layers so the teacher's video is
        // not hidden behind them.
        surface.setZOrderMediaOverlay(true);
        container.addView(surface);
        mRtcEngine.setupRemoteVideo(new VideoCanvas(surface, 3, uid));
    }

    private void leaveChannel() {
        // Locks reconnect before closing the socket, so the onClose that follows does not open a
        // new connection.
        lockReconnect = true;
        if (mStuSocketClient != null) {
            mStuSocketClient.close();
        }
        if (task != null) {
            task.cancel();
            task = null;
        }
        if (timer != null) {
            timer.purge();
            timer.cancel();
            timer = null;
        }
        if (mRtcEngine != null) {
            mRtcEngine.leaveChannel();
        }
        // destroy is called even when the engine was never created, for example when permissions
        // were denied.
        RtcEngine.destroy();
        if (mHeadsetListener != null) {
            try {
                unregisterReceiver(mHeadsetListener);
            } catch (IllegalArgumentException e) {
                // leaveChannel can run twice, for example from the back button and then onDestroy.
                // The second unregister throws "Receiver not registered", which is ignored here.
                if (e.getMessage().contains("Receiver not registered")) {
                    // Ignore this exception. This is exactly what is desired
                } else {
                    // unexpected, re-throw
                    throw e;
                }
            }
        }
        ConnectionStateNotifier.getInstance().removeListener(this);
    }

    /**
     * Returns true when the permission is already granted. Otherwise it starts the system request
     * and returns false, and the answer arrives in onRequestPermissionsResult with the given code.
     */
    public boolean checkSelfPermission(String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(this, permission) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{permission},
                    requestCode);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQ_ID_RECORD_AUDIO: {
                // An empty results array means the request was interrupted and is treated like a
                // denial. An audio grant moves on to the camera check, and a camera grant starts
                // the engine.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkSelfPermission("android.permission.CAMERA", PERMISSION_REQ_ID_CAMERA);
                } else {
                    noPermission();
                }
                break;
            }
            case PERMISSION_REQ_ID_CAMERA: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initAgoraEngineAndJoinChannel();
                } else {
                    noPermission();
                }
                break;
            }
        }
    }

    public final void showLongToast(final String msg) {
        // Posts to the UI thread, so worker and socket threads can call this too.
        this.runOnUiThread(() -> Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.my_back_button:
                leaveChannel();
                finish();
                break;
            case R.id.my_teacher_video:  //老师视频
                // Each toggle picks its icon from the state before the flip, then inverts the
                // flag. This button only hides the local container and does not stop the remote
                // stream.
                myTeacherVideo.setBackground(!isTeacherVideo ? getResources().getDrawable(R.mipmap.teacher_video_open) :
                        getResources().getDrawable(R.mipmap.teacher_video_close));
                container.setVisibility(!isTeacherVideo ? View.VISIBLE : View.GONE);
                isTeacherVideo = !isTeacherVideo;
                break;

            case R.id.my_voice_button: //声音
                myVoice.setBackground(!isVoice ? getResources().getDrawable(R.mipmap.mike_open) :
                        getResources().getDrawable(R.mipmap.mike_close));
                if (mRtcEngine != null) {
                    // Mutes when the mic was on. With isVoice true the stream is muted and the
                    // flag becomes false, and the next tap unmutes it.
                    mRtcEngine.muteLocalAudioStream(isVoice);
                }
                isVoice = !isVoice;
                break;

            case R.id.my_student_video: // 学生视频
                myStudentVideo.setBackground(!isStudentVideo ? getResources().getDrawable(R.mipmap.student_video_open)
                        : getResources().getDrawable(R.mipmap.student_video_close));
                if (mRtcEngine != null) {
                    // Unmutes when the camera was off. With isStudentVideo false the stream is
                    // unmuted and the flag becomes true.
                    mRtcEngine.muteLocalVideoStream(isStudentVideo);
                }
                if (!isStudentVideo) {
                    Toast.makeText(this, "你已打开摄像头", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, "你已关闭摄像头", Toast.LENGTH_LONG).show();
                }
                isStudentVideo = !isStudentVideo;
                break;

            case R.id.my_post_button:
                // Hides the bars so the photo picker pops up over a clear board.
                myBottomView.setVisibility(View.GONE);
                myTopView.setVisibility(View.GONE);
                showPopueWindow(); // 上传图片
                break;
            case R.id.my_know:
                myKnow.setVisibility(View.GONE);
                myLeadView.setVisibility(View.GONE);
                // Hides the guide locally and reports to the server that it was seen, so checkLead
                // returns leaded next time.
                isUserLookedLead();
                break;
        }
    }

    private void showPopueWindow() {
        View popView = View.inflate(this, R.layout.popue_windows_view, null);
        Button bt_album = popView.findViewById(R.id.btn_pop_album);
        Button bt_camera = popView.findViewById(R.id.btn_pop_camera);
        Button bt_cancel = popView.findViewById(R.id.btn_pop_cancel);
        final PopupWindow popupWindow = new PopupWindow(popView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        bt_album.setOnClickListener(v -> {
            // The gallery and the camera both lead through onActivityResult to cropping, then
            // compressfile, then postphoto.
            Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(i, RESULT_LOAD_IMAGE);
            popupWindow.dismiss();
        });
        bt_camera.setOnClickListener(v -> {
            takeCamera(RESULT_CAMERA_IMAGE);
            popupWindow.dismiss();
        });
        bt_cancel.setOnClickListener(v -> {
            popupWindow.dismiss();
        });
        // Restores full window opacity whenever the popup closes, by any button or by touching
        // outside it.
        popupWindow.setOnDismissListener(() -> {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.alpha = 1.0f;
            getWindow().setAttributes(lp);
        });
        popupWindow.showAtLocation(popView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    private void takeCamera(int requestCode) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // When a camera app exists, it is told to write into a fresh temp file. carmerauri keeps
        // that URI because cropping starts from it later.
        if (takePictureIntent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
            File photoFile = createImageFile();
            if (photoFile != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile));
                carmerauri = Uri.fromFile(photoFile);
            }
        }
        startActivityForResult(takePictureIntent, requestCode);
    }

    private File createImageFile() {
        File image = null;
        try {
            // createTempFile adds unique characters between the prefix and .jpg, so repeated shots
            // never overwrite each other. On IOException this returns null.
            image = File.createTempFile(generateFileName(), ".jpg", storageDir);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (image != null) {
            mCurrentPhotoPath = image.getAbsolutePath();
        }
        return image;
    }

    public static String generateFileName() {
        // Uses the device's default locale and time zone, pattern yyyyMMdd_HHmmss.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return "JPEG_" + timeStamp + "_";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored. Gallery and camera results both go to cropping, and the
        // crop result is compressed and uploaded from mCropFilePath.
        if (resultCode == RESULT_OK) {
            if (requestCode == RESULT_LOAD_IMAGE && data != null) {
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getString(columnIndex);
                // Cropping works from the content URI the picker returned. The DATA path read
                // above does not feed into it.
                startImageZoom(data.getData());
                cursor.close();
            } else if (requestCode == RESULT_CAMERA_IMAGE) {
                if (carmerauri != null) {
                    startImageZoom(carmerauri);
                }
            } else if (requestCode == CROP_REQUEST_CODE) {
                if (mCropFilePath != null) {
                    compressfile(mCropFilePath);
                }
            }
        }
    }

    private void getImageToView(Intent data) {
        // Uses the small bitmap the result Intent may carry under "data" as the background of
        // chat_view.
        Bundle extras = data.getExtras();
        if (extras != null) {
            Bitmap photo = extras.getParcelable("data");
            Drawable drawable = new BitmapDrawable(this.getResources(), photo);
            chat_view.setBackground(drawable);
        }
    }

    public File saveMyBitmap(Bitmap mBitmap) {
        File file = null;
        try {
            file = File.createTempFile(generateFileName(), ".jpg", storageDir);
            FileOutputStream out = new FileOutputStream(file);
            // Saves a quality-100 JPEG copy in storageDir. If createTempFile fails the result is
            // null, and other exceptions are printed.
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }

    private void compressfile(String imagePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        int height = options.outHeight;
        int width = options.outWidth;
        // Picks an even power-free sample size from the megapixel count. For 4000x3000, 12
        // megapixels gives sqrt 3.46, so 3, which is odd and becomes 2, giving 2000x1500. For
        // 1920x1080, 2 gives sqrt 1.41, so 1, and no downsampling.
        int val = (int) Math.sqrt(height * width / 1000000);
        int inSampleSize = 1;
        if (val > 1) {
            if (val % 2 == 1) {
                inSampleSize = val - 1;
            } else {
                inSampleSize = val;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
        // Keeps a full-quality copy, then overwrites the crop file with a quality-40 JPEG and
        // uploads that smaller file.
        saveMyBitmap(bitmap);//另存一份到存储目录
        File file = new File(imagePath);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 40, out);
            postphoto(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }


    private void postphoto(File file) {
        MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");
        OkHttpClient client = new OkHttpClient();
        // The multipart form has a "file" part with the image and a "request" part with
        // POST_STRING.
        RequestBody fileBody = RequestBody.create(MEDIA_TYPE_PNG, file);

        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), fileBody)
                .addFormDataPart("request", POST_STRING)
                .build();

        Request request = new Request.Builder()
                .url("http://upload.example:8008//api/index.php")
                .post(requestBody)
                .build();

        // OkHttp runs these callbacks on a background thread. A failure is only logged, and no
        // page is inserted.
        client.newCall(request).enqueue(new Callback() {
            public void onFailure(Call call, final IOException e) {     //监听出错
                Log.d(TGA, "fail:" + "e.getLocalizedMessage() = " + e.getLocalizedMessage());
            }

            public void onResponse(Call call, Response response) throws IOException {
                String reponse = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(reponse);
                    String result = jsonObject.getString("result");
                    // "result" is read as a string and parsed again, so it may hold a nested
                    // object or a JSON-encoded string containing "url".
                    String url = new JSONObject(result).getString("url");
                    // 刷背景
                    getHttpBitmap(url, true);
                    // 插入
                    timecurrentTimeMillis = System.currentTimeMillis() / 1000L;
                    // Builds the insert record twice: once wrapped in a Record method for the
                    // server, and once as a bare trace line for the local page store. Both carry
                    // the same seconds timestamp.
                    String record = "{\"method\": \"Record\",  \"params\": {    \"records\": [{\"type\": \"insert\",\"url\":\"" + url + "\",\"bg\":\"" + url + "\",\"timestamp\":" + timecurrentTimeMillis + "}    ]  }}";
                    String insertTrace = "{\"timestamp\":" + timecurrentTimeMillis + ",\"type\":\"insert\",\"bg\":\"" + url + "\"}";
                    insertData(insertTrace);
                    mStuSocketClient.send(record); // 发送给服务器

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    private void startImageZoom(Uri uri) {//裁剪
        // Recreates the target as an empty file before cropping, and asks the crop activity to
        // write a JPEG to mCropFilePath rather than return bitmap data.
        Intent intent = new Intent("com.android.camera.action.CROP");
        File file = new File(mCropFilePath);
        if (file.exists()) {
            file.delete();
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", true);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        startActivityForResult(intent, CROP_REQUEST_CODE);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        final int x = (int) ev.getRawX();
        final int y = (int) ev.getRawY();
        // Only presses away from the top and bottom 50 dp toggle the bars. With screenHeight 1080
        // and 3x density, the band is 150 to 930 px. A press also cancels the pending auto-hide.
        if (y > DimenUtils.dp2px(50) && y < screenHeight - DimenUtils.dp2px(50)) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                myBottomView.setVisibility(myBottomView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                myTopView.setVisibility(myTopView.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
            }
        }
        // Every touch-up, inside the band or not, restarts the 3-second auto-hide. The event still
        // goes to super so views receive it.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            startAD();
        }
        return super.dispatchTouchEvent(ev);
    }

    public void startAD() {
        if (countDownTimer == null) {
            // The timer is created once and reused. start resets its finish time to
            // advertisingTime from now, and ticks do nothing.
            countDownTimer = new CountDownTimer(advertisingTime, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    myBottomView.setVisibility(View.GONE);
                    myTopView.setVisibility(View.GONE);
                }
            };
            countDownTimer.start();
        } else {
            countDownTimer.start();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back tears down, finishes and then ends the whole process with System.exit(0). Other
        // keys return false without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            leaveChannel();
            finish();
            System.exit(0);
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Analytics session calls paired with onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void onRemoteUserVideoMuted(boolean muted) {
        // Child 0 is the surface added by setupRemoteVideo. Before the first remote frame the
        // container is empty, and this does nothing.
        SurfaceView surfaceView = (SurfaceView) container.getChildAt(0);
        if (surfaceView != null) {
            surfaceView.setVisibility(muted ? View.GONE : View.VISIBLE);
        }
    }

    private void isUserLookedLead() {
        try {
            JSONObject params = new JSONObject();
            params.put("lead_version", "lead_version_2");
            // Result codes 32, 64 and 128 clear the stored login info. Network errors are ignored.
            zdApi.markLeaded(params)
                    .subscribe(result -> {
                                if (result.getCode() == 32 || result.getCode() == 64 || result.getCode() == 128) {
                                    LoginPreferences.clearLoginInfo();
                                }
                            }
                            , throwable -> {
                            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void isShowLeadView() {
        JSONObject params = new JSONObject();
        try {
            params.put("lead_version", "lead_version_2");
            // Errors are ignored, so the guide keeps whatever visibility the layout gives it.
            zdApi.checkLead(params)
                    .subscribe(result -> {
                        String data = String.valueOf(result.getResult());
                        setLead(data);
                    }, throwable -> {
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setLead(String data) {
        try {
            // "leaded" true means the guide was already seen, so the guide and its confirm button
            // stay hidden.
            isFirstLead = new JSONObject(data).getBoolean("leaded");
            myLeadView.setVisibility(isFirstLead ? View.GONE : View.VISIBLE);
            myKnow.setVisibility(!isFirstLead ? View.VISIBLE : View.GONE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Public and static, so drawing can be paused or resumed without an instance. Paused strokes
     * collect in undrawlist.
     */
    public static void setDrawStatus(boolean b) {
        drawStatus = b;
    }

    /**
     * The parameter shadows the field. The caller passes the field, so the loop replays the old
     * queue, and the new empty list is assigned to the field afterwards.
     */
    private void drawList(LinkedList<String> undrawlist) {
        if (undrawlist != null) {
            // The strokes are already stored on their page by traceUpdate, so here they are only
            // replayed and never appended again.
            for (int i = 0; i < undrawlist.size(); i++) {
                String drawtrace = undrawlist.get(i);
                try {
                    JSONObject record = new JSONObject(drawtrace);
                    String color = record.getString("color");
                    JSONArray path = record.getJSONArray("path");
                    for (int j = 0; j < path.length(); j++) {
                        JSONArray point = path.getJSONArray(j);
                        double x = point.getDouble(0);
                        double y = point.getDouble(1);
                        Message msg = new Message();
                        msg.what = 1;
                        Bundle bundle = new Bundle();
                        bundle.putFloat("x", (float) x);
                        bundle.putFloat("y", (float) y);
                        bundle.putInt("j", j);
                        bundle.putInt("l", path.length());
                        bundle.putString("color", color);
                        msg.setData(bundle);
                        mHandler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        this.undrawlist = new LinkedList<String>();
    }

    @Override
    public void onConnectionChanged(boolean plugged, Object... extraData) {
        if ((extraData != null) && (extraData.length > 0) && (((int) extraData[0] == 2))) {
            // earphone plug reserved // 可能做耳机功能
        }
        //耳机 插入，关闭扬声器
        if (mRtcEngine != null) {
            // Turns the speakerphone off when a headset is plugged in and back on when it is
            // removed.
            mRtcEngine.setEnableSpeakerphone(!plugged);
        }
    }

    class LocalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Appends the broadcast's "trace" to the current page, then flushes strokes queued
            // while drawing was paused. A missing extra makes updateStu's catch swallow the
            // resulting NullPointerException.
            if ("com.update.draw.list".equals(action)) {
                String trace = intent.getStringExtra("trace");
                updateStu(trace);
                drawList(undrawlist);
            }
        }
    }

    /**
     * Holds the activity weakly so queued messages do not keep a finished activity alive. Codes: 1
     * point, 2 redo, 3 undo, 4 erase, 5 clear for page switch, 6 background, 7 end of batch, 8
     * teacher not entered, 9 teacher left, 10 waiting for class, 11 class state, 12 loading plus
     * clock.
     */
    private static class MyHandler extends Handler {
        private WeakReference<ChatOneToOneActivity> mWeakReference;

        MyHandler(ChatOneToOneActivity activity) {
            mWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final ChatOneToOneActivity activity = mWeakReference.get();
            if (msg.what == 1) {
                float x = msg.getData().getFloat("x");
                float y = msg.getData().getFloat("y");
                float pre = msg.getData().getFloat("pre");// 获取压感力度
                int pointIndex = msg.getData().getInt("j");
                int pointCount = msg.getData().getInt("l");
                String myColor = msg.getData().getString("color");
                activity.mPaletteView.replayPoint(x, y, pointIndex, pointCount, myColor);
            } else if (msg.what == 2) {
                activity.mPaletteView.redo();
            } else if (msg.what == 3) {
                activity.mPaletteView.undo();
            } else if (msg.what == 4) {
                activity.mPaletteView.markErase();
            } else if (msg.what == 5) {
                activity.mPaletteView.clear();
            } else if (msg.what == 6) {
                // false comes from drawCurrPage replays, where strokes for the page are already
                // queued. true comes from live inserts and uploads, which start a fresh board.
                if (!msg.getData().getBoolean("updata")) {
                    activity.updateBack(msg.getData().getString("path"));
                } else {
                    activity.mPaletteView.clear();
                    activity.updateBack(msg.getData().getString("path"));
                }
            } else if (msg.what == 7) {
                activity.myWhiteBoardLoading.setVisibility(View.GONE);
                activity.myLoadingText.setVisibility(View.GONE);
                activity.mPaletteView.invalidate();
            } else if (msg.what == 8) {
                activity.mPaletteView.setCanDraw(false);
                activity.myPostBt.setClickable(false);
                activity.myWhiteBoardLoading.setVisibility(View.GONE);
                activity.myLoadingText.setVisibility(View.GONE);
                activity.myTeacherLeave.setVisibility(View.VISIBLE);
                activity.myTeacherLeave.setBackground(activity.getResources().getDrawable(R.mipmap.teacher_not_enter));
            } else if (msg.what == 9) {
                activity.mPaletteView.setCanDraw(false);
                activity.myPostBt.setClickable(false);
                // Teacher left: drawing and upload are disabled, the board is wiped, and the
                // default whiteboard image replaces any PDF or picture.
                activity.mPaletteView.clear();
                activity.myWhiteBoardLoading.setVisibility(View.GONE);
                activity.myLoadingText.setVisibility(View.GONE);
                activity.pdfView.setVisibility(View.GONE);
                activity.myBackGround.setImageResource(R.mipmap.white_board);
                activity.myTeacherLeave.setVisibility(View.VISIBLE);
                activity.myTeacherLeave.setBackground(activity.getResources().getDrawable(R.mipmap.teacger_leave_moment));
            } else if (msg.what == 10) {
                activity.mPaletteView.setCanDraw(false);
                activity.mPaletteView.setClickable(false);
                activity.myPostBt.setClickable(false);
                activity.myWhiteBoardLoading.setVisibility(View.GONE);
                activity.myLoadingText.setVisibility(View.GONE);
                activity.myTeacherLeave.setVisibility(View.VISIBLE);
                activity.myTeacherLeave.setBackground(activity.getResources().getDrawable(R.mipmap.wait_for_teacher));
            } else if (msg.what == 11) {
                // With the lesson begun, the loading overlay shows until message 7 hides it and
                // upload is enabled. Otherwise this matches the waiting state of message 10.
                if (activity.isClassBegin) {
                    activity.myWhiteBoardLoading.setVisibility(View.VISIBLE);
                    activity.myLoadingText.setVisibility(View.VISIBLE);
                    activity.myTeacherLeave.setVisibility(View.GONE);
                    activity.myPostBt.setClickable(true);
                    activity.myPostBt.setBackgroundResource(R.mipmap.post_photo);
                } else {
                    activity.mPaletteView.setCanDraw(false);
                    activity.myPostBt.setClickable(false);
                    activity.myWhiteBoardLoading.setVisibility(View.GONE);
                    activity.myLoadingText.setVisibility(View.GONE);
                    activity.myTeacherLeave.setVisibility(View.VISIBLE);
                    activity.myTeacherLeave.setBackground(activity.getResources().getDrawable(R.mipmap.wait_for_teacher));
                }

            } else if (msg.what == 12) {
                activity.myWhiteBoardLoading.setVisibility(View.VISIBLE);
                activity.myLoadingText.setVisibility(View.VISIBLE);
                // updateTime restarts the chronometer from chattime each time a page is redrawn.
                activity.updateTime();
            }
            super.handleMessage(msg);
        }
    }

    @Override
    protected void onDestroy() {
        // Repeats the teardown. leaveChannel tolerates a second call after the back button already
        // ran it.
        leaveChannel();
        super.onDestroy();
    }
}
