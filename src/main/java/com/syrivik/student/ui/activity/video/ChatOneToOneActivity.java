/*
 * Runs a student's one-to-one live lesson: it joins a voice and video channel through the Agora
 * RtcEngine, opens a WebSocket to the course server and mirrors the teacher's whiteboard on a
 * PaletteView over an image or PDF background. Socket messages reach onSocketMessage off the main
 * thread. Whiteboard items are stored per page in traceLines, with each page's background url kept
 * at the same index in backgroundUrls. They are then turned into Messages that ActivityHandler
 * applies to the views on the main thread. A repeating ping task watches the socket and, through
 * retryConnect, reconnects a limited number of times. The student can also pick or shoot a photo,
 * crop it, shrink it and upload it; the result becomes a new whiteboard page, shown locally and
 * reported to the server.
 */
package com.syrivik.student.ui.activity.video;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.barteksc.pdfviewer.PDFView;
import com.umeng.analytics.MobclickAgent;
import com.syrivik.student.ChatClosedEvent;
import com.syrivik.student.R;
import com.syrivik.student.ShengWang.ConnectionListener;
import com.syrivik.student.ShengWang.ConnectionStateNotifier;
import com.syrivik.student.ShengWang.HeadsetBroadcastReceiver;
import com.syrivik.student.network.ApiService2;
import com.syrivik.student.utils.DimenUtils;
import com.syrivik.student.utils.DownloadUtils;
import com.syrivik.student.utils.LoginPreferences;
import com.syrivik.student.utils.MD5Utils;
import com.syrivik.student.utils.ZipUtils;
import com.syrivik.student.widet.DragLayout;
import com.syrivik.student.widet.PaletteView;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * Screen for one live lesson. It acts as its own click listener, as the headset/speaker
 * ConnectionListener, and as the palette's DrawDataCallback so local strokes are sent to the
 * server.
 */
public class ChatOneToOneActivity extends AppCompatActivity implements View.OnClickListener, ConnectionListener, PaletteView.DrawDataCallback {

    /**
     * Request codes for startActivityForResult. onActivityResult chains them in order: pick or
     * capture, then crop, then compress and upload.
     */
    private static final int REQUEST_PICK_IMAGE = 0;
    private static final int REQUEST_CAPTURE_IMAGE = 1;
    private static final int REQUEST_CROP_IMAGE = 2;
    private static final String CLASS_NAME = ChatOneToOneActivity.class.getSimpleName();
    private static final String TAG = "ChatOneToOneActivity";
    /**
     * Sent unchanged as the "request" form part of every photo upload, next to the file part.
     */
    private static final String UPLOAD_REQUEST_JSON =
            "{\n" +
                    "  \"id\": 1,\n" +
                    "  \"method\": \"Common/File.upload\",\n" +
                    "  \"params\": {\n" +
                    "    \"name\": \"file\",\n" +
                    "    \"sub\": \"courseware\"\n" +
                    "  }\n" +
                    "}";

    //Handler 消息类型
    private static final int DRAW_POINT = 1;
    /**
     * Values of Message.what, handled in ActivityHandler.handleMessage, so each must stay
     * distinct. Note that TEACHER_LEAVE leads to the class-ended view, while TEACHER_LEAVED leads
     * to the teacher-left waiting view.
     */
    private static final int REDO = 2;
    private static final int UNDO = 3;
    private static final int CLEAR_ALL = 4;
    private static final int CHANGE_PAGE = 5;
    private static final int REPLY_FILE = 6;
    private static final int HIDE_LOADING = 7;
    private static final int TEACHER_NOT_ENTER = 8;
    private static final int TEACHER_LEAVE = 9;
    private static final int TEACHER_LEAVED = 10;
    private static final int TEACHER_ENTER = 11;
    private static final int CLASS_BEGIN = 12;

    //初始化轨迹与回放时的轨迹类型
    private static final int TYPE_INSERT = 0;
    /**
     * Item kinds used while rebuilding pages from the init trace and while replaying a page. Only
     * the init pass acts on TYPE_PAGE, because replayTrace never maps "page" to a kind.
     */
    private static final int TYPE_PAGE = 1;
    private static final int TYPE_DRAW = 2;
    private static final int TYPE_REDO = 3;
    private static final int TYPE_UNDO = 4;
    private static final int TYPE_CLEAR = 5;

    //轨迹更新时的轨迹类型
    private static final int UPDATE_DRAW = 0;
    /**
     * Item kinds for live trace updates. Their numbering differs from the TYPE_ set, so a value
     * from one set must never be tested against the other.
     */
    private static final int UPDATE_REDO = 1;
    private static final int UPDATE_UNDO = 2;
    private static final int UPDATE_CLEAR = 3;
    private static final int UPDATE_PAGE = 4;
    private static final int UPDATE_INSERT = 5;

    /**
     * Set by createSaveDir. It is used directly as a string prefix for photoPath, and as the
     * folder for temp image files.
     */
    File saveDir;
    private static final int REQUEST_AUDIO_PERMISSION = 22;
    private static final int REQUEST_CAMERA_PERMISSION = 23;
    /**
     * While true, the next ping tick sends a Ping and clears it. If it is still false at the
     * following tick, that tick calls retryConnect instead of pinging.
     */
    boolean firstPing = true;
    private RtcEngine rtcEngine;
    private RelativeLayout topVideoView;
    private RelativeLayout bottomVideoView;
    private ImageView backButton;
    private ImageView teacherVideoButton;
    private Button voiceButton;
    private Button studentVideoButton;
    private Button postButton;
    private PaletteView paletteView;
    private FrameLayout localVideoContainer;
    private RelativeLayout chatVideoView;
    private ImageView backgroundView;
    private ImageView teacherLeaveView;
    private GifImageView loadingView;
    private TextView loadingText;
    private PDFView pdfView;
    /**
     * True while the container holding the teacher's video is visible; toggleTeacherVideo flips
     * it.
     */
    private boolean setupVideoLayout = true;
    private boolean micOn = true;

    /**
     * Starts false to match setupLocalView, which mutes the local video stream when the engine is
     * set up.
     */
    private boolean studentVideoOn = false;
    /**
     * channelName through studentId are filled by parseTeacherData from the intent's JSON. They
     * stay null if that parsing stops early.
     */
    private String channelName;

    private String channelKey;
    private String courseId;
    private String secret;
    private String baseUrl;
    private String uid;
    private String studentId;

    /**
     * Real display size in pixels, including the system bar area, measured in adjustVideoLayout.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Largest 16:9 region that fits the screen; setupScreen passes it to PaletteView.
     */
    private int videoWidth;
    private int videoHeight;

    /**
     * True once the lesson is running. It comes from the init trace's status and from classBegin,
     * and decides whether a teacherIn message also replays the board.
     */
    private boolean classStarted;
    private TextView titleText;
    private String courseName;
    /**
     * Seconds the lesson has already run, taken from the init trace. startClassTimer backdates the
     * chronometer by this amount.
     */
    private long deltaSecond = 0L;

    /**
     * Timer thread for the ping task. retryConnect and releaseResources cancel it and set it to
     * null; startPing creates a new one when needed.
     */
    private Timer timer = new Timer();
    /**
     * Once true, retryConnect does nothing. It is set during a pending reconnect, on kickOffline
     * and in releaseResources.
     */
    private Boolean closed = false;
    /**
     * Each ping tick that finds no reset of firstPing uses up one attempt. handleTraceInit
     * restores the count to 3 when a fresh init arrives after pages already exist.
     */
    private int retryCount = 3;//最大重连接次数

    /**
     * RTC callbacks do not arrive on the main thread, so each one that changes views posts its
     * work with runOnUiThread.
     */
    private final IRtcEngineEventHandler mRtcEventHandler = new IRtcEngineEventHandler() {
        @Override
        public void onWarning(int warn) {
            Log.d(TAG, "onWarning = " + warn);
        }

        @Override
        public void onError(int err) {
            // Any engine error opens the blocking error dialog; its only button finishes the
            // activity and releases resources.
            runOnUiThread(() -> showErrorDialog(""));
            Log.d(TAG, "onError =" + err);
        }

        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            Log.d(TAG, "onJoinChannelSuccess");
        }


        @Override
        public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
            // The first decoded frame from a remote user attaches a render view for that uid.
            runOnUiThread(() -> showRemoteVideo(uid));
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            // The remote view is hidden, not removed, so a later showRemoteVideo or unmute can
            // bring it back.
            runOnUiThread(() -> setRemoteVideoHidden(true));
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {
        }


        @Override
        public void onUserMuteVideo(final int uid, final boolean muted) {
            // Follows the remote user's video mute state: muted hides the view, unmuted shows it
            // again.
            runOnUiThread(() -> setRemoteVideoHidden(muted));
        }

    };
    /**
     * Absolute path of the last file made by createImageFile.
     */
    String imagePath;
    /**
     * Created in initData on the main thread, so its messages are handled there. Every view update
     * from socket, timer and download threads goes through it.
     */
    private ActivityHandler handler;
    /**
     * Milliseconds the top and bottom bars stay up after a touch ends.
     */
    private long tickMillis = 3000;//显示控件3s 隐藏
    public CountDownTimer hideTimer;
    /**
     * Path of the crop output file, built in setupScreen. onActivityResult compresses and uploads
     * this file after a crop.
     */
    private String photoPath;
    private Uri photoUri;

    private ImageView leadView;
    private Chronometer chatTimer;
    private LocalBroadcastManager localBroadcastManager;
    private DrawListReceiver drawReceiver;
    private TimerTask pingTask;
    protected ApiService2 api = new ApiService2();
    private HeadsetBroadcastReceiver headsetReceiver;
    private WebSocketClient socketClient;
    /**
     * One StringBuilder per whiteboard page, in page order. Each builder holds JSON items
     * separated by "\n", and its first item is the page's insert item.
     */
    LinkedList<StringBuilder> traceLines = new LinkedList<>();
    /**
     * Background url of each page, inserted by loadBackground at the same index as the page in
     * traceLines.
     */
    LinkedList<String> backgroundUrls = new LinkedList<>();

    /**
     * -1 means no current page. appendTrace then fails and the item is dropped.
     */
    int traceIndex = -1;    //当前轨迹页下标
    /**
     * downloadBackgrounds fetches only the url at this position.
     */
    int backgroundIndex = 0;    //背景索引 拿到线索先顺序添加
    /**
     * Epoch seconds of the last uploaded photo. It is used in both the local insert item and the
     * Record message sent to the server.
     */
    private long lastTimestamp;
    private ImageView knowButton;


    /**
     * The order of steps matters. parseTeacherData fills courseName, the channel fields and the
     * socket fields that bindViews, initRtc and connectCourse read. initData creates the handler
     * before the socket can deliver messages. adjustVideoLayout measures the screen before
     * setupScreen hands the sizes on.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        loadLeadState();
        registerReceivers();
        parseTeacherData();
        setContentView(R.layout.chat_one_to_one_activity);
        bindViews();
        initData();
        setListener();
        adjustVideoLayout();
        checkPermissions();
        setStrictPolicy();
        setupScreen();
        connectCourse();
        hideSystemUi();
    }

    private void setupScreen() {
        // Concatenates saveDir's path and the name with no separator in between.
        photoPath = saveDir + "tmp" + ".jpg";
        boolean isAnswer = getIntent().getBooleanExtra("IsAnswer", false);
        if (isAnswer) {
            chatTimer.setFormat("");
        } else {
            chatTimer.setFormat("");

        }
        // These are static setters, so the sizes apply to every DragLayout and PaletteView used
        // after this call.
        DragLayout.setScreenSize(screenWidth, screenHeight);
        PaletteView.setCanvasParams(screenWidth, screenHeight, videoWidth, videoHeight, 1);

    }

    //检查存储权限，请求录音和相机权限
    private void checkPermissions() {
        // Storage permission is only checked here, never requested. When it is missing, finish()
        // merely schedules teardown, so the rest of this method and of onCreate still runs.
        int result = ContextCompat.checkSelfPermission(ChatOneToOneActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);//查看权限
        if (result != PackageManager.PERMISSION_GRANTED) {
            exitWithMessage();
        }
        // Returns true only when the permission is already granted. Otherwise a system prompt
        // opens and onRequestPermissionsResult carries on the chain.
        boolean granted = requestPermission(Manifest.permission.RECORD_AUDIO, REQUEST_AUDIO_PERMISSION);
        //录音权限已获得时才请求相机权限
        boolean grantedCamera = granted && requestPermission(Manifest.permission.CAMERA, REQUEST_CAMERA_PERMISSION);
        // Covers only the case where both permissions were already granted; the prompt path starts
        // RTC from onRequestPermissionsResult instead.
        if (granted && grantedCamera) {
            initRtc();
        }

    }

    //拿到屏幕width, height
    private void adjustVideoLayout() {
        DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics includes the navigation bar area, which matches the immersive full-screen
        // mode set in hideSystemUi.
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        RelativeLayout.LayoutParams params;
        //按16:9计算视频区域
        if ((screenWidth / 16) > (screenHeight / 9)) {//屏幕比16:9宽，以高为基准
            videoHeight = screenHeight;//设置成总高度
            videoWidth = (screenHeight / 9) * 16;//设置宽为高的16/9 得到收到限制的宽度
            params = new RelativeLayout.LayoutParams((screenHeight / 9) * 16, screenHeight);
        } else {
            videoHeight = (screenWidth / 16) * 9;//高为宽的9/16
            videoWidth = screenWidth;
            params = new RelativeLayout.LayoutParams(screenWidth, (screenWidth / 16) * 9);
        }
        // Centering leaves equal bars on both sides of the video region.
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        chatVideoView.setLayoutParams(params);
    }

    //创建nomedia文件  （隐藏文件）
    private void createNoMediaFile() {
        // A file named .nomedia stops the Android media scanner from indexing pictures in its
        // folder. Any failure is only logged.
        try {
            // 创建文件
            File nomediafile = new File("", ".nomedia");
            if (!nomediafile.exists()) {
                nomediafile.createNewFile();//当且仅当具有该名称的文件尚不存在时，才会创建一个新的空文件
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //注册广播接收者
    private void registerReceivers() {
        // Registers three things. ConnectionStateNotifier delivers onConnectionChanged, and it and
        // the headset receiver are undone in releaseResources. The local draw receiver is
        // unregistered in onDestroy.
        localBroadcastManager = LocalBroadcastManager.getInstance(ChatOneToOneActivity.this);//专门接收同一进程中广播的管理器
        ConnectionStateNotifier.getInstance().addListener(ChatOneToOneActivity.this);
        // The null check stops the headset receiver from being registered twice.
        if (headsetReceiver == null) {//监听耳机插拔的广播
            headsetReceiver = new HeadsetBroadcastReceiver();
            registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        }
        IntentFilter intentFilter = new IntentFilter();
        // Must match the action that senders broadcast through LocalBroadcastManager, or
        // DrawListReceiver never fires.
        intentFilter.addAction("com.update.draw.list");//更新画布
        drawReceiver = new DrawListReceiver();
        localBroadcastManager.registerReceiver(drawReceiver, intentFilter);
    }

    /**
     * The top and bottom bars start hidden and are toggled by touches in dispatchTouchEvent. The
     * upload button stays unclickable until updateTeacherState enables it for a running lesson.
     */
    private void bindViews() {
        backButton = findViewById(R.id.my_back_button);
        teacherVideoButton = findViewById(R.id.my_teacher_video);
        voiceButton = findViewById(R.id.my_voice_button);
        studentVideoButton = findViewById(R.id.my_student_video);
        postButton = findViewById(R.id.my_post_button);
        teacherLeaveView = findViewById(R.id.my_teacher_leave);
        topVideoView = findViewById(R.id.top_video_view);
        topVideoView.setVisibility(View.GONE);
        bottomVideoView = findViewById(R.id.bottom_video_view);
        bottomVideoView.setVisibility(View.GONE);
        loadingView = findViewById(R.id.whiteboard_loading);
        loadingText = findViewById(R.id.loading_text);
        leadView = findViewById(R.id.lead_view2);
        knowButton = findViewById(R.id.my_know);
        titleText = findViewById(R.id.coures_title);
        localVideoContainer = findViewById(R.id.local_video_view_container);
        chatVideoView = findViewById(R.id.chat_video_view);
        backgroundView = findViewById(R.id.background);
        paletteView = findViewById(R.id.chat_palette);
        // The palette starts in drawing mode, but setCanDraw decides whether input is accepted.
        paletteView.setMode(PaletteView.DrawMode.DRAW);
        chatTimer = findViewById(R.id.video_chat_time);
        pdfView = findViewById(R.id.pdfview);
        postButton.setClickable(false);//默认上传部分禁用    到上课时才可以
        titleText.setText(courseName);

    }

    /**
     * One listener, this activity, serves every button; onClick tells them apart by view id.
     */
    private void setListener() {
        paletteView.setCallback(this);
        backButton.setOnClickListener(this);
        teacherVideoButton.setOnClickListener(this);
        voiceButton.setOnClickListener(this);
        studentVideoButton.setOnClickListener(this);
        postButton.setOnClickListener(this);
        leadView.setOnClickListener(this);
        knowButton.setOnClickListener(this);

    }

    /**
     * The handler is created only once and must exist before connectCourse starts the socket
     * thread.
     */
    private void initData() {
        createSaveDir();
        createNoMediaFile();
        if (handler == null) {
            handler = new ActivityHandler(this);//消息处理器
        }
    }

    private void createSaveDir() {//创建保存目录
        // mkdirs runs only when the folder is missing, and the result is kept in saveDir either
        // way.
        File videoFile = new File("");
        if (!videoFile.exists()) {
            videoFile.mkdirs();
        }
        saveDir = videoFile;
    }

    //退出提示消息
    private void exitWithMessage() {
        // Shows a toast and closes the screen. finish() does not stop the caller's remaining code.
        showToast("");
        finish();
    }

    //解析教师信息
    private void parseTeacherData() {
        // Expects a "teacherdata" extra holding JSON with a "result" object. Fields are read in
        // order, so the first missing key throws and leaves that field and every one after it
        // null.
        try {
            String teacherInfo = getIntent().getStringExtra("teacherdata");//教师数据
            // An absent or empty extra shows a toast and leaves every field null.
            if (TextUtils.isEmpty(teacherInfo)) {
                showToast("教师数据为空");
                return;
            }
            JSONObject rootJsonObject = new JSONObject(teacherInfo);//教师信息
            JSONObject result = rootJsonObject.getJSONObject("result");
            channelName = result.getString("channelName");
            channelKey = result.getString("channelKey");
            courseId = result.getString("courseId");
            secret = result.getString("secret");
            courseName = result.getString("courseName");
            baseUrl = result.getString("");
            this.uid = result.getString("uid");
            studentId = result.getString("studentId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //-------------------资源下载------------------
    public void downloadResource(String url, boolean needClear) {
        // Downloads on a new thread. It then posts REPLY_FILE with a local name built from the
        // url's MD5, ending in .pdf for pdf urls and .png for anything else, so showFile can
        // choose between the PDF view and the image view.
        new Thread(() -> {
            DownloadUtils.download(url);
            String name = "";
            if (url.endsWith(".pdf")) {
                name = name + MD5Utils.string2md5(url) + ".pdf";
            } else {
                name = name + MD5Utils.string2md5(url) + ".png";
            }
            Bundle backgroundBundle = new Bundle();
            backgroundBundle.putString("path", name);
            // A true flag makes handleDownloadMessage clear the strokes before showing the file,
            // as a new page needs.
            backgroundBundle.putBoolean("updata", needClear);
            Message backgroundMessage = new Message();
            backgroundMessage.what = REPLY_FILE;
            backgroundMessage.setData(backgroundBundle);
            handler.sendMessage(backgroundMessage);
        }).start();
    }

    private void connectCourse() {
        // Builds the socket address from baseUrl, courseId and studentId. retryConnect calls this
        // again, and each call creates a new client.
        String socketUrl = "" + baseUrl + "/course?c=" + courseId + "" + studentId;
        startSocket(socketUrl);
    }

    private void startSocket(String socketUrl) {
        // The login command is built by plain string concatenation, so courseId and secret are
        // inserted without JSON escaping.
        String stuLoginCommand = "{\"method\":\"StudentIn\",\"params\":{\"courseId\":\"" + courseId + "\",\"secret\":\"" + secret + "\"}}";
        new Thread(() -> {
            URI currentSocketUri;
            try {
                currentSocketUri = new URI(socketUrl);
                // The client gets this activity, which gives it access to onSocketMessage,
                // startPing, retryConnect and sendSocketMessage, plus the login command.
                socketClient = new ChatOneToOneSocketClient(this, currentSocketUri, new Draft_6455(), stuLoginCommand);
                socketClient.connect();
            } catch (URISyntaxException e) {
                // A malformed address is only logged, and socketClient keeps its previous value.
                e.printStackTrace();
                Log.d(TAG, "mStuSocketClient URISyntaxException " + e);
            }

        }).start();
    }

    final void startPing() {
        // Schedules a task only when none exists. It runs at once and then every 3000 ms on the
        // Timer's own thread. Calling it again while a task is active changes nothing.
        try {
            if (timer == null) {
                timer = new Timer();
            }
            if (pingTask == null) {
                pingTask = new TimerTask() {
                    @Override
                    public void run() {
                        sendPing();
                    }
                };
                timer.schedule(pingTask, 0, 3000L);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendPing() {
        // One tick of the ping timer: either it sends a Ping and waits, or, if firstPing was not
        // set again since the last Ping, it treats the link as lost.
        try {
            if (firstPing) {
                JSONObject pingMessage = new JSONObject();
                pingMessage.put("method", "Ping");
                sendSocketMessage(pingMessage.toString());
                firstPing = false;
            } else {
                retryConnect();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    final void retryConnect() {
        // Stops the ping timer first, so no further ticks start while reconnecting. A new timer is
        // created by the next startPing.
        if (pingTask != null) {
            pingTask.cancel();
            pingTask = null;
        }
        if (timer != null) {
            timer.purge();
            timer.cancel();
            timer = null;
        }
        if (!closed) {
            // With the starting count of 3, the first two failures each schedule a reconnect,
            // leaving 2 and then 1. The third failure reaches 0, closes the socket and shows the
            // error dialog.
            retryCount--;
            if (retryCount <= 0) {
                closed = true;
                // The dialog is built on the timer thread, so that thread gets a Looper first.
                // Looper.loop() then blocks that thread.
                Looper.prepare();
                socketClient.close();
                showErrorDialog("无法获取数据，请连接网络后重试哦");
                Looper.loop();//开始循环
            } else {
                // closed stays true during the 2 s wait so that overlapping calls do not start a
                // second reconnect. It is cleared after connectCourse has started the new socket.
                closed = true;
                new Thread(() -> {
                    Looper.prepare();
                    try {
                        Thread.sleep(2000L);
                        connectCourse();
                        closed = false;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Looper.loop();//开始循环
                }).start();
            }
        }
    }

    private void showErrorDialog(String message) {
        // The dialog cannot be cancelled, and its only button finishes the activity and releases
        // resources. It must be built on a thread with a Looper, which is why onError posts it to
        // the UI thread.
        new AlertDialog.Builder(ChatOneToOneActivity.this)
                .setTitle("")
                .setMessage(message)
                .setPositiveButton("", (dialog, which) -> {
                    this.finish();
                    this.releaseResources();
                })
                .setCancelable(false)
                .show();
    }


    /**
     * Receives one raw JSON frame from the socket client and dispatches on its "type". A missing
     * type throws JSONException to the caller. Types with no case, including pong, are ignored.
     */
    final void onSocketMessage(String message) throws JSONException {

        JSONObject rootJsonObject = new JSONObject(message);
        String type = rootJsonObject.getString("type");
        // Pong replies arrive at ping rate, so they are left out of the log.
        if (!type.equals("pong")) {
            Log.d(TAG, "" + message);
        }
        switch (type) {
            case "traceUpdate":
                handleTraceUpdate(rootJsonObject);
                break;
            case "traceInitStudent":
                handleTraceInit(rootJsonObject);
                break;
            case "classOver":
                releaseResources();
                finish();
                break;
            case "classBegin":
                //分情况进行处理
                classStarted = true;
                sendTeacherEnter();
                sendClassBegin();
                replayCurrentTrace();
                break;
            case "teacherIn":
                sendTeacherEnter();
                // When a teacher joins an already running lesson, the board is rebuilt. Before the
                // lesson starts, only the teacher state changes.
                if (classStarted) {
                    sendClassBegin();
                    replayCurrentTrace();
                }
                break;
            case "teacherOut":
                // Leads to showClassEnded, which also wipes the board and resets the background.
                sendTeacherLeave();
                break;

            case "kickOffline":
                // Set before releasing, so a reconnect already under way stops at its closed
                // check.
                closed = true;
                releaseResources();
                finish();
                break;
            case "remoteNoCapture":
                // Hides the teacher's video view without detaching it.
                setRemoteVideoHidden(true);
                break;
        }
    }

    private void sendTeacherLeave() {
        // Handled as showClassEnded on the main thread.
        Message msg = new Message();
        msg.what = TEACHER_LEAVE;
        handler.sendMessage(msg);
    }

    private void sendTeacherEnter() {
        // Handled as updateTeacherState, which reads classStarted when the message is processed.
        Message msg = new Message();
        msg.what = TEACHER_ENTER;
        handler.sendMessage(msg);
    }

    //初始化轨迹
    private void handleTraceInit(JSONObject rootJsonObject) throws JSONException {
        // Starts a new page list when an init arrives after pages already exist, for example after
        // a reconnect. This resets retryCount, so a successful reconnect earns three new attempts.
        if (traceLines.size() != 0) {//重置轨迹
            traceLines.clear();
            traceIndex = -1;
            retryCount = 3;
        }
        JSONObject content = rootJsonObject.getJSONObject("content");
        boolean teacherIn = content.getBoolean("teacherIn");
        classStarted = content.getString("status").equals("1");
        // Maps the two flags to a view. Neither set gives the not-entered view; teacherIn alone
        // gives the teacher-left waiting view; a running lesson without the teacher gives the
        // class-ended view; both set gives the running view, followed by CLASS_BEGIN and a replay
        // below.
        if (!teacherIn && !classStarted) {
            Message msg = new Message();
            msg.what = TEACHER_NOT_ENTER;
            handler.sendMessage(msg);
        } else if (teacherIn && !classStarted) {
            Message msg = new Message();
            msg.what = TEACHER_LEAVED;
            handler.sendMessage(msg);
        } else if (!teacherIn) {
            sendTeacherLeave();
        } else {
            sendTeacherEnter();
        }
        // The trace is gzip-compressed text. Each line is one JSON item with a "type".
        String trace = content.getString("trace");
        deltaSecond = content.getInt("deltaSecond");
        // A null result builds no pages. In that case the later replay does nothing, because
        // traceIndex stays -1.
        String traceInitString = ZipUtils.decompressForGzip(trace);
        if (traceInitString != null) {
            String[] lines = traceInitString.split("\n");
            JSONObject initJsonObject;
            int initType = -1;
            // Insert starts a new page after the current one; page switches the current index when
            // it is in range; draw, redo, undo and clear go onto the current page; unknown types
            // are skipped. For example, insert, draw, insert, draw, page 0 gives two pages and
            // traceIndex 0. A line that is not JSON throws and ends the whole init.
            for (String initValue : lines) {
                initJsonObject = new JSONObject(initValue);
                switch (initJsonObject.getString("type")) {
                    case "insert":
                        initType = TYPE_INSERT;
                        break;
                    case "page":
                        initType = TYPE_PAGE;
                        break;
                    case "draw":
                        initType = TYPE_DRAW;
                        break;

                    case "redo":
                        initType = TYPE_REDO;
                        break;
                    case "undo":
                        initType = TYPE_UNDO;
                        break;
                    case "clear":
                        initType = TYPE_CLEAR;
                        break;
                    default:
                        initType = -1;
                        break;
                }
                switch (initType) {
                    case TYPE_INSERT:
                        insertTrace(initJsonObject + "");
                        break;
                    case TYPE_PAGE:
                        setTracePage(initJsonObject.getInt("page"));
                        break;
                    case TYPE_DRAW:
                    case TYPE_REDO:
                    case TYPE_UNDO:
                    case TYPE_CLEAR:
                        appendTrace(initJsonObject + "");
                        break;
                }
            }
        }
        // Runs after the pages are built, so backgroundUrls is already filled.
        downloadBackgrounds();
        // Only a live lesson with the teacher present redraws the board at once; other states wait
        // for classBegin or teacherIn.
        if (teacherIn && classStarted) {
            sendClassBegin();
            replayCurrentTrace();
        }
    }


    private void handleTraceUpdate(JSONObject rootJsonObject) throws JSONException {
        // Unlike the init trace, the update's trace is a plain JSON array string. Each item is
        // stored on the current page and also applied on screen immediately.
        JSONObject content = rootJsonObject.getJSONObject("content");
        String trace = content.getString("trace");
        JSONArray traceArray = new JSONArray(trace);
        JSONObject traceItem;
        String type;
        int currentType;
        for (int j = 0; j < traceArray.length(); j++) {
            traceItem = traceArray.getJSONObject(j);
            type = traceItem.getString("type");
            if (!type.equals("pong")) {
                Log.d(TAG, "typeIsTraceUpdate type:" + type);
            }
            currentType = -1;
            switch (type) {
                case "insert":
                    currentType = UPDATE_INSERT;
                    break;
                case "page":
                    currentType = UPDATE_PAGE;
                    break;
                case "draw":
                    currentType = UPDATE_DRAW;
                    break;
                case "redo":
                    currentType = UPDATE_REDO;
                    break;
                case "undo":
                    currentType = UPDATE_UNDO;
                    break;
                case "clear":
                    currentType = UPDATE_CLEAR;
                    break;

            }
            // Every effect is a Message on the same Handler, so effects run in arrival order. On a
            // page switch, the CHANGE_PAGE clear is processed before the replay's DRAW_POINT
            // messages for the new page.
            switch (currentType) {
                case UPDATE_DRAW:
                    appendTrace(traceItem + "");
                    handleDrawTrace(traceItem);
                    break;
                case UPDATE_UNDO:
                    appendTrace(traceItem + "");
                    sendUndo();
                    break;
                case UPDATE_REDO:
                    appendTrace(traceItem + "");
                    sendRedo();
                    break;
                case UPDATE_CLEAR:
                    appendTrace(traceItem + "");
                    sendClear();
                    break;
                case UPDATE_PAGE:
                    // An out-of-range page keeps the current index. The clear and replay still
                    // run, so the current page is redrawn.
                    setTracePage(traceItem.getInt("page"));
                    sendPageChange();
                    replayCurrentTrace();
                    break;
                case UPDATE_INSERT:
                    // The new page goes after the current one and becomes current. Its background
                    // is then downloaded with clearing, so strokes from the previous page are
                    // wiped when the file is shown.
                    insertTrace(traceItem + "");
                    handleInsert(traceItem, true);
                    break;
            }
        }
        // Sent once after the whole batch, removing any loading indicator left by CLASS_BEGIN.
        Message msg = new Message();
        msg.what = HIDE_LOADING;
        handler.sendMessage(msg);
    }

    private void sendPageChange() {
        Message msg = new Message();
        msg.what = CHANGE_PAGE;
        handler.sendMessage(msg);
    }

    private void downloadBackgrounds() {
        // Does nothing when no url exists at backgroundIndex, for example when the trace had no
        // insert items.
        if (backgroundIndex >= backgroundUrls.size()) {
            return;
        }
        // Only the download runs here. No message is posted, so nothing is shown from this call.
        new Thread(() -> {
            DownloadUtils.download(backgroundUrls.get(backgroundIndex));
        }).start();
    }

    private void sendClassBegin() {
        // Handled as startClassLoading, which shows the loading view and restarts the chronometer
        // from deltaSecond.
        Message msg = new Message();
        msg.what = CLASS_BEGIN;
        handler.sendMessage(msg);
    }

    private void replayCurrentTrace() throws JSONException {
        // Does nothing until a page exists; traceIndex is -1 before the first insert.
        if (traceIndex >= 0 && traceIndex < traceLines.size()) {
            replayTrace(traceLines.get(traceIndex).toString());
        }
    }

    private void replayTrace(String traceData) throws JSONException {
        // Splits a page's stored text back into its JSON items. Page items are not mapped here and
        // are ignored.
        String[] lines = traceData.split("\n");
        Log.e(TAG, lines.length + "");
        JSONObject traceItem;
        int currentType;
        for (String line : lines) {
            traceItem = new JSONObject(line);
            String type = traceItem.getString("type");
            currentType = -1;
            switch (type) {
                case "draw":
                    currentType = TYPE_DRAW;
                    break;
                case "redo":
                    currentType = TYPE_REDO;
                    break;
                case "undo":
                    currentType = TYPE_UNDO;
                    break;
                case "clear":
                    currentType = TYPE_CLEAR;
                    break;
                case "insert":
                    currentType = TYPE_INSERT;
                    break;
            }
            switch (currentType) {
                case TYPE_DRAW:
                    handleDrawTrace(traceItem);
                    break;
                case TYPE_UNDO:
                    sendUndo();
                    break;
                case TYPE_REDO:
                    sendRedo();
                    break;
                case TYPE_CLEAR:
                    sendClear();
                    break;
                case TYPE_INSERT:
                    // needClear is false because the background download finishes after this
                    // page's strokes are queued. Clearing on arrival would wipe the strokes just
                    // replayed.
                    handleInsert(traceItem, false);

                    break;
            }

        }
        // After all the page's work is queued, the loading view is hidden and drawing is allowed
        // again.
        Message msg = new Message();
        msg.what = HIDE_LOADING;
        handler.sendMessage(msg);
        paletteView.setCanDraw(true);

    }

    private void handleInsert(JSONObject traceItem, boolean needClear) {
        // A non-empty url is downloaded and then shown. Otherwise REPLY_FILE is posted at once
        // with a null path, which showFile turns into a plain white background. A missing key is
        // only logged.
        try {
            String backgroundUrl = traceItem.getString("");
            if (!TextUtils.isEmpty(backgroundUrl)) {
                downloadResource(backgroundUrl, needClear);
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("path", null);
                bundle.putBoolean("updata", needClear);
                Message message = new Message();
                message.what = REPLY_FILE;
                message.setData(bundle);
                handler.sendMessage(message);
            }
        } catch (JSONException e) {
            Log.e(TAG, "typeInsert:" + e.getMessage());
        }
    }

    private void sendClear() {
        // Handled as paletteView.markErase, not clear; page changes use clear instead.
        Message msg = new Message();
        msg.what = CLEAR_ALL;
        handler.sendMessage(msg);
    }

    private void sendUndo() {
        Message msg = new Message();
        msg.what = UNDO;
        handler.sendMessage(msg);
    }

    private void sendRedo() {
        Message msg = new Message();
        msg.what = REDO;
        handler.sendMessage(msg);
    }

    //解析跟踪 发送消息
    private void handleDrawTrace(JSONObject traceItem) {
        // Each point becomes its own DRAW_POINT message carrying its index and the stroke's point
        // count, so replayPoint can tell the first and last point. A three-point path posts
        // indices 0, 1 and 2, each with count 3. A malformed point ends the rest of that stroke,
        // and the error is only logged.
        try {
            String color = traceItem.getString("color");
            JSONArray points = traceItem.getJSONArray("path");
            JSONArray point;
            double x, y;
            Bundle bundle;
            for (int k = 0; k < points.length(); k++) {
                point = points.getJSONArray(k);
                x = point.getDouble(0);
                y = point.getDouble(1);
                bundle = new Bundle();
                bundle.putFloat("", (float) x);
                bundle.putFloat("", (float) y);
                bundle.putInt("", k);
                bundle.putInt("", points.length());
                bundle.putString("color", color);
                Message message = new Message();
                message.what = DRAW_POINT;
                message.setData(bundle);
                handler.sendMessage(message);
            }
        } catch (JSONException e) {
            Log.e(TAG, "typeDraw:" + e.getMessage());
        }
    }

    private void startClassTimer() {
        // Backdates the base so the chronometer reads the time the lesson has already run. For
        // example, deltaSecond 125 starts it 125 s in. Each call restarts it from the same
        // deltaSecond, because only handleTraceInit updates that value.
        chatTimer.setBase(SystemClock.elapsedRealtime() - deltaSecond * 1000);
        chatTimer.start();
    }

    //画板回调
    @Override
    public void onDataReady(final String drawType, final String traceData) {
        // Only drawType is sent to the server; traceData is not used here.
        sendSocketMessage(drawType);
    }

    private void startClassLoading() {
        // Shows the loading indicator until HIDE_LOADING arrives, and starts the lesson clock.
        loadingView.setVisibility(View.VISIBLE);
        loadingText.setVisibility(View.VISIBLE);
        startClassTimer();
    }

    private void updateTeacherState() {
        // Reads classStarted when the handler runs this. A running lesson enables photo upload;
        // otherwise drawing is disabled and the waiting image is shown.
        if (classStarted) {
            loadingView.setVisibility(View.VISIBLE);
            loadingText.setVisibility(View.VISIBLE);
            teacherLeaveView.setVisibility(View.GONE);
            postButton.setClickable(true);//教师进入  允许拍照上传
            postButton.setBackgroundResource(R.mipmap.post_photo);
        } else {
            paletteView.setCanDraw(false);
            postButton.setClickable(false);
            loadingView.setVisibility(View.GONE);
            loadingText.setVisibility(View.GONE);
            teacherLeaveView.setVisibility(View.VISIBLE);
            teacherLeaveView.setBackground(getResources().getDrawable(R.mipmap.wait_for_teacher));
        }
    }

    private void showTeacherLeft() {
        // Shown when the teacher is present but the lesson has not started. Drawing, clicks on the
        // palette and uploads are all disabled.
        paletteView.setCanDraw(false);
        paletteView.setClickable(false);
        postButton.setClickable(false);
        loadingView.setVisibility(View.GONE);
        loadingText.setVisibility(View.GONE);
        teacherLeaveView.setVisibility(View.VISIBLE);
        teacherLeaveView.setBackground(getResources().getDrawable(R.mipmap.wait_for_teacher));
    }

    private void showClassEnded() {
        // Besides disabling input, it wipes the strokes, hides the PDF and puts back the default
        // white-board image.
        paletteView.setCanDraw(false);
        postButton.setClickable(false);
        paletteView.clear();
        loadingView.setVisibility(View.GONE);
        loadingText.setVisibility(View.GONE);
        pdfView.setVisibility(View.GONE);
        backgroundView.setImageResource(R.mipmap.white_board);
        teacherLeaveView.setVisibility(View.VISIBLE);
        teacherLeaveView.setBackground(getResources().getDrawable(R.mipmap.teacger_leave_moment));

    }

    private void showTeacherNotEntered() {
        // Waiting view used before the teacher has entered and before the lesson has started.
        paletteView.setCanDraw(false);
        postButton.setClickable(false);
        loadingView.setVisibility(View.GONE);
        loadingText.setVisibility(View.GONE);
        teacherLeaveView.setVisibility(View.VISIBLE);
        teacherLeaveView.setBackground(getResources().getDrawable(R.mipmap.teacher_not_enter));
    }

    private void hideLoading() {
        loadingView.setVisibility(View.GONE);
        loadingText.setVisibility(View.GONE);
        // invalidate forces the palette to redraw after queued points have been applied.
        paletteView.invalidate();
    }

    private void handleDownloadMessage(Message message) {
        // When the "updata" flag is set, the strokes are cleared first, so a new page's background
        // appears on an empty board.
        if (!message.getData().getBoolean("updata")) {
            showFile(message.getData().getString("path"));
        } else {
            paletteView.clear();
            showFile(message.getData().getString("path"));
        }
    }

    private void drawPoint(Message message) {
        // Unpacks one point posted by handleDrawTrace. The coordinates are in the server's space,
        // which PaletteView maps using the sizes from setupScreen.
        float x = message.getData().getFloat("");
        float y = message.getData().getFloat("");
        int currentPoint = message.getData().getInt("");
        int size = message.getData().getInt("");
        String color = message.getData().getString("color");
        paletteView.replayPoint(x, y, currentPoint, size, color);
    }

    private void showFile(String filePath) {
        // A png goes to the image view and a pdf to the PDF view with swiping and double-tap off,
        // so the student cannot change pages. A null path shows plain white. Any other ending
        // changes nothing.
        if (filePath != null) {
            if (filePath.endsWith(".png")) {
                backgroundView.setVisibility(View.VISIBLE);
                pdfView.setVisibility(View.GONE);
                Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                backgroundView.setImageBitmap(bitmap);
            } else if (filePath.endsWith(".pdf")) {
                backgroundView.setVisibility(View.GONE);
                pdfView.setVisibility(View.VISIBLE);
                pdfView.fromFile(new File(filePath)).defaultPage(1)
                        .enableDoubletap(false)
                        .enableSwipe(false)
                        .load();
            }
        } else {
            backgroundView.setVisibility(View.VISIBLE);
            pdfView.setVisibility(View.GONE);
            backgroundView.setImageResource(R.color.white);
        }

    }

    //向当前轨迹页追加信息
    public void appendTrace(String traceItem) {
        // Called from the socket thread and from DrawListReceiver. With no current page
        // (traceIndex -1), get throws, the exception is caught and the item is lost.
        try {
            StringBuilder pageTrace = traceLines.get(traceIndex);
            pageTrace.append("\n");
            pageTrace.append(traceItem);
            traceLines.set(traceIndex, pageTrace);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //设置当前轨迹页
    private void setTracePage(int pageNum) {
        // An out-of-range page number is ignored, and the current page stays.
        if (pageNum >= 0 && pageNum < traceLines.size()) {
            traceIndex = pageNum;
        }
    }

    //更具下标添加轨迹，保存旧的下标，插入新的下标，并给新的赋值
    private void insertTrace(String traceItem) {
        // Increments traceIndex before inserting, so the new page goes right after the current one
        // and later pages shift up. For example, pages A,B,C at index 0 become A,N,B,C at index 1.
        // If loadBackground fails, backgroundUrls falls out of step with traceLines.
        traceLines.add(traceIndex += 1, new StringBuilder(traceItem));
        loadBackground(traceIndex, traceItem);
    }

    private void loadBackground(int traceIndex, String backgroundTrace) {
        try {
            String path = new JSONObject(backgroundTrace).getString("");
            // Inserted at the same index as the page so both lists shift together.
            backgroundUrls.add(traceIndex, path);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initRtc() {
        // The order is required: the engine must exist before video is enabled and configured, and
        // the local view is set before joining.
        createRtcEngine();
        setupVideoEncoder();
        setupLocalView();
        joinChannel();
    }

    //创建rtc 引擎
    private void createRtcEngine() {
        try {
            // Without an engine nothing in the call can work, so a failure here becomes a crash
            // carrying the stack trace.
            rtcEngine = RtcEngine.create(getBaseContext(), getString(R.string.private_app_id), mRtcEventHandler);//设置应用程序的AppID
        } catch (Exception e) {
            Log.e(CLASS_NAME, Log.getStackTraceString(e));
            throw new RuntimeException("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e));
        }
    }

    //设置视频编码属性
    private void setupVideoEncoder() {
        rtcEngine.enableVideo();//启用视频模块
        // Sends 480x360 at 30 fps with the standard bitrate, and orientation follows the device.
        rtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(
                VideoEncoderConfiguration.VD_480x360,
                VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_30,
                VideoEncoderConfiguration.STANDARD_BITRATE,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE));
    }

    //设置预览
    private void setupLocalView() {
        // The local stream starts muted to match studentVideoOn = false; toggleStudentVideo
        // unmutes it.
        rtcEngine.muteLocalVideoStream(true);
        SurfaceView surface = RtcEngine.CreateRendererView(getBaseContext());
        rtcEngine.setupLocalVideo(new VideoCanvas(surface, 3, 0));
    }

    private void joinChannel() {
        try {
            // A null uid joins as "0". A uid that is not an integer throws NumberFormatException,
            // which is caught, so the channel is never joined.
            if (uid == null) {
                uid = "0";
            }
            rtcEngine.joinChannel(channelKey, channelName, "", Integer.valueOf(uid));
        } catch (Exception e) {
            Log.e(TAG, "joinChannel uid为空");
        }
    }

    //显示远端视频
    private void showRemoteVideo(int uid) {
        // Starts receiving the user's stream, then replaces any earlier view. The container holds
        // only one remote surface, which setRemoteVideoHidden reaches as child 0.
        rtcEngine.muteRemoteVideoStream(uid, false);//true/false  远端流被接收  ：开始/关闭
        localVideoContainer.removeAllViews();
        SurfaceView surface = RtcEngine.CreateRendererView(getBaseContext());
        // Puts this surface above other video surfaces in the window.
        surface.setZOrderMediaOverlay(true);
        localVideoContainer.addView(surface);
        rtcEngine.setupRemoteVideo(new VideoCanvas(surface, 3, uid));
    }

    private void releaseResources() {
        // Can run more than once, for example after a back press and again in onDestroy. All steps
        // share one try block, so the first step that throws skips every later step, and the error
        // is only logged.
        try {
            // Set first so retryConnect stops scheduling reconnects.
            closed = true;
            socketClient.close();
            if (pingTask != null) {
                pingTask.cancel();
                pingTask = null;
            }
            if (timer != null) {
                timer.purge();
                timer.cancel();
                timer = null;
            }

            if (rtcEngine != null) {
                rtcEngine.leaveChannel();//leaveChannel()方法离开当前频道
            }
            // Static teardown of the engine, called even when it was never created.
            RtcEngine.destroy();
            if (headsetReceiver != null) {
                unregisterReceiver(headsetReceiver);
            }
            ConnectionStateNotifier.getInstance().removeListener(this);
        } catch (Exception e) {
            Log.e(TAG, "mHeadsetListener:" + e.getMessage());
        }

    }

    public final void showToast(final String message) {
        // Posts to the UI thread, so socket, timer and download threads can call it.
        runOnUiThread(() -> Toast.makeText(getApplicationContext(),message,Toast.LENGTH_LONG).show());
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. Views without a case, such as the guide overlay, do nothing.
        switch (v.getId()) {
            case R.id.my_student_video:
                toggleStudentVideo();
                break;
            case R.id.my_voice_button:
                toggleMic();
                break;
            case R.id.my_teacher_video:
                toggleTeacherVideo();
                break;
            case R.id.my_post_button:
                onPostClick();
                break;
            case R.id.my_back_button:
                onBackClick();
                break;
            case R.id.my_know:
                onKnowClick();
                break;
            default:
                break;
        }
    }

    private void onKnowClick() {
        // Hides the first-use guide and tells the server, so checkLead reports it as seen next
        // time.
        knowButton.setVisibility(View.GONE);
        leadView.setVisibility(View.GONE);
        dismissLead();
    }

    private void onPostClick() {
        // Hides the bars before the photo source popup opens.
        bottomVideoView.setVisibility(View.GONE);
        topVideoView.setVisibility(View.GONE);
        showPhotoPopup();
    }

    private void toggleStudentVideo() {
        // Icon, mute call and toast all use the old value before it flips. Off (false) shows the
        // open icon and calls muteLocalVideoStream(false), which starts sending; on (true) mutes.
        studentVideoButton.setBackground(!studentVideoOn ?
                getResources().getDrawable(R.mipmap.student_video_open) :
                getResources().getDrawable(R.mipmap.student_video_close));
        if (rtcEngine != null) {
            rtcEngine.muteLocalVideoStream(studentVideoOn);
        }
        if (!studentVideoOn) {
            Toast.makeText(this, "你已打开摄像头", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "你已关闭摄像头", Toast.LENGTH_LONG).show();
        }
        studentVideoOn = !studentVideoOn;
    }

    private void toggleMic() {
        // Same pattern as the camera toggle: a mic that is on gets muteLocalAudioStream(true) and
        // the closed icon, then the flag flips.
        voiceButton.setBackground(!micOn ?
                getResources().getDrawable(R.mipmap.mike_open) :
                getResources().getDrawable(R.mipmap.mike_close));
        if (rtcEngine != null) {
            rtcEngine.muteLocalAudioStream(micOn);
        }
        micOn = !micOn;
    }

    private void toggleTeacherVideo() {

        // Only hides or shows the container. The remote stream keeps being received.
        teacherVideoButton.setBackground(!setupVideoLayout ?
                getResources().getDrawable(R.mipmap.teacher_video_open) :
                getResources().getDrawable(R.mipmap.teacher_video_close));
        localVideoContainer.setVisibility(setupVideoLayout ? View.GONE : View.VISIBLE);
        setupVideoLayout = !setupVideoLayout;
    }

    private void onBackClick() {
        // Releases before finishing; onDestroy calls releaseResources again.
        this.releaseResources();
        finish();
    }


    private void showPhotoPopup() {
        //底部弹出框
        View contentView = View.inflate(this, R.layout.popue_windows_view, null);//相册 相机 取消
        Button albumButton = contentView.findViewById(R.id.btn_pop_album);
        Button cameraButton = contentView.findViewById(R.id.btn_pop_camera);
        Button cancelButton = contentView.findViewById(R.id.btn_pop_cancel);
        final PopupWindow popupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable, so a touch outside or the back key dismisses it.
        popupWindow.setFocusable(true);
        //相册
        albumButton.setOnClickListener(v -> {
            Intent albumIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            this.startActivityForResult(albumIntent, REQUEST_PICK_IMAGE);
            popupWindow.dismiss();
        });

        //相机
        cameraButton.setOnClickListener(v -> {
            openCamera(REQUEST_CAPTURE_IMAGE);
            popupWindow.dismiss();
        });

        //取消
        cancelButton.setOnClickListener(v -> popupWindow.dismiss());

        //消失监听
        popupWindow.setOnDismissListener(() -> {
            // Restores full window opacity when the popup closes.
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.alpha = 1.0f;
            getWindow().setAttributes(lp);
        });

        popupWindow.showAtLocation(contentView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    private void openCamera(int requestCode) {
        //调用系统的照相机
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        // Ensure that there's a camera activity to handle the intent
        if (intent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
            File photoFile = createImageFile();

            // If the file could not be made, photoUri keeps its previous value, and the capture
            // result crops that.
            if (photoFile != null) {
                //指定拍照输出文件
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                photoUri = Uri.fromFile(photoFile);
            }
        }
        startActivityForResult(intent, requestCode);
    }

    private File createImageFile() {
        File image = null;
        try {
            // Create an image file name
            String imageFileName = createImageName();
            // createTempFile adds a random part between prefix and suffix, so repeated shots never
            // overwrite each other.
            image = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    saveDir      /* directory */
            );
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (image != null) {
            imagePath = image.getAbsolutePath();
        }
        return image;
    }

    public static String createImageName() {
        String timeStamp = new SimpleDateFormat("")
                .format(new Date());
        // The name gets a "JPEG_" prefix and a trailing underscore in front of the random part.
        return "JPEG_" + timeStamp + "_";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored. Pick and capture both lead to a crop, and the
        // crop leads to compression and upload of photoPath.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_PICK_IMAGE://相册
                    if (data == null) {
                        return;
                    }
                    Uri uri = data.getData();
                    if (uri == null) {
                        return;
                    }
                    cropImage(data.getData());
                    break;
                case REQUEST_CAPTURE_IMAGE://相机
                    if (photoUri != null) {
                        cropImage(photoUri);
                    }
                    break;

                case REQUEST_CROP_IMAGE://剪裁
                    if (photoPath != null) {
                        compressImage(photoPath);
                    }
                    break;
            }
        }
    }

    public void saveBitmap(Bitmap bitmap) {
        try {
            // Writes a full-quality JPEG copy under a new temp name in saveDir; the uploaded file
            // is the one compressImage writes.
            File image = File.createTempFile(createImageName(),
                    ".jpg", saveDir);
            FileOutputStream fos = new FileOutputStream(image);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void compressImage(String path) {
        try {
            // A bounds-only decode reads the size without loading pixels.
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);
            int height = opts.outHeight;
            int width = opts.outWidth;
            // The sample size is the square root of megapixels, rounded down to an even number.
            // For 4000x3000: 12 → 3.46 → 3 → 2. For 6000x4000: 24 → 4.89 → 4. For 2000x1500: 3 →
            // 1.73 → 1, which keeps 1, so no downsampling.
            int tempSize = (int) Math.sqrt(height * width / 1000000);
            int inSampleSize = 1;
            if (tempSize > 1) {
                if (tempSize % 2 == 1)
                    inSampleSize = tempSize - 1;
                else
                    inSampleSize = tempSize;
            }
            opts.inJustDecodeBounds = false;
            opts.inSampleSize = inSampleSize;
            Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
            if (bitmap == null) return;
            // A full-quality copy is kept first. The cropped file is then overwritten at JPEG
            // quality 40 and that file is uploaded.
            saveBitmap(bitmap);
            File out = new File(path);
            FileOutputStream stream = new FileOutputStream(out);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 40, stream);
            uploadFile(out);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

    }

    private void uploadFile(File file) {
        // create a client
        MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");
        // Posts the file and the fixed request JSON as multipart form data. The reply is handled
        // on OkHttp's callback thread, and failures are only logged.
        OkHttpClient uploadClient = new OkHttpClient();
        RequestBody fileBody = RequestBody.create(MEDIA_TYPE_PNG, file);

        //creat MultiBody

        RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), fileBody)
                .addFormDataPart("request", UPLOAD_REQUEST_JSON)
                .build();

        //creat request     设置服务器地址

        Request uploadRequest = new Request.Builder().url("http://tutor.example//api/index.php").post(requestBody).build();
        uploadClient.newCall(uploadRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "fail:e.getLocalizedMessage() = " + e.getLocalizedMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (response.body() != null) {
                        String jsonString = response.body().string();
                        // The reply's "result" is itself a JSON string with a "url". A missing key
                        // throws, and no page is added.
                        JSONObject uploaded = new JSONObject(jsonString);
                        String result = uploaded.getString("result");
                        String url = new JSONObject(result).getString("url");
                        // With clearing, the uploaded picture appears on an empty board as the new
                        // page's background.
                        downloadResource(url, true);
                        lastTimestamp = System.currentTimeMillis() / 1000;
                        String recordMessage = "{\"method\": \"Record\",  \"params\": {    \"records\": [" +
                                "{\"type\": \"insert\",\"url\":\"" +
                                url + "" + url + "\"," +
                                "\"timestamp\":" + lastTimestamp +
                                "}    ]  }}";
                        // The local insert item has the same timestamp as the Record message, so
                        // both describe the same page.
                        String insertTraceItem = "{\"timestamp\":" + lastTimestamp + "," +
                                "\"type\":" + "\"insert\"," + "\"bg\":\"" + url + "\"}";
                        // Adds the page after the current one locally; the Record message tells
                        // the server about it.
                        insertTrace(insertTraceItem);
                        sendSocketMessage(recordMessage);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //消息发送Socket
    final void sendSocketMessage(String input) {
        // When the socket is closed it starts a reconnect, and the message is dropped, not queued.
        // A null socketClient throws, which is caught and logged.
        try {
            if (!socketClient.isOpen()) {
                showToast("正在连接服务器....");
                socketClient.reconnect();
            } else {
                socketClient.send(input);
            }
        } catch (Exception e) {
            Log.e(TAG, "sendMsg error:" + e.getMessage());
        }
    }

    private void cropImage(Uri uri) {
        //打开系统剪切功能
        try {
            // The output file is recreated empty so the crop app writes into a fresh file at
            // photoPath.
            File photoFile = new File(photoPath);
            if (photoFile.exists()) {
                photoFile.delete();
                photoFile.createNewFile();
            }
            //Android自带的图片裁剪Intent
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("crop", true);
            // return-data false makes the crop app write to EXTRA_OUTPUT instead of returning a
            // bitmap in the intent.
            intent.putExtra("return-data", false);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            intent.putExtra("noFaceDetection", true);//去除人脸识别
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            startActivityForResult(intent, REQUEST_CROP_IMAGE);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        // Only presses between 50 dp from the top and 50 dp from the bottom toggle the bars. On a
        // 1080 px high screen where 50 dp is 150 px, that band is y 150 to 930.
        if (y > DimenUtils.dp2px(50) && y < screenHeight - DimenUtils.dp2px(50)) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                bottomVideoView.setVisibility(bottomVideoView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                topVideoView.setVisibility(topVideoView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                if (hideTimer != null) {
                    hideTimer.cancel();
                }
            }
        }
        // Any finger lift restarts the hide countdown. The event always goes on to super, so the
        // palette still receives touches.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            startHideTimer();
        }
        return super.dispatchTouchEvent(event);
    }

    public void startHideTimer() {
        // The timer is made once and reused; start() restarts the countdown from tickMillis. The
        // 1000 ms ticks do nothing.
        if (hideTimer == null) {
            hideTimer = new CountDownTimer(tickMillis, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    bottomVideoView.setVisibility(View.GONE);
                    topVideoView.setVisibility(View.GONE);
                }
            }.start();
        } else {
            hideTimer.start();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back releases everything, finishes and ends the process. Every other key returns
                // false without being passed to super.
                this.releaseResources();
                finish();
                System.exit(0);
                break;
        }
        return false;
    }

    //参数为 true 时隐藏远端视频
    private void setRemoteVideoHidden(boolean hidden) {
        // Child 0 is the remote surface added by showRemoteVideo. Before the first remote frame
        // there is no child, and this does nothing.
        View remoteView = localVideoContainer.getChildAt(0);
        if (remoteView != null) {
            remoteView.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
    }

    private void dismissLead() {
        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("lead_version", "lead_version_2");
            // Marks the guide as seen on the server. Result codes 32, 64 or 128 clear the saved
            // login info, and errors are ignored.
            api.markLeaded(requestBody)
                    .subscribe(result -> {
                        if (result.getCode() == 32 || result.getCode() == 64 || result.getCode() == 128) {
                            LoginPreferences.clearLoginInfo();
                        }
                    }, throwable -> {
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadLeadState() {
        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("lead_version", "lead_version_2");
            // The server's "leaded" answer decides in applyLeadState whether the guide is shown.
            api.checkLead(requestBody)
                    .subscribe(result -> {
                        applyLeadState(String.valueOf(result.getResult()));
                    }, throwable -> {
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void applyLeadState(String resultdata) {
        try {
            JSONObject result = new JSONObject(resultdata);
            // A missing "leaded" key throws, and the guide views keep their layout visibility.
            boolean leaded = result.getBoolean("leaded");
            leadView.setVisibility(leaded ? View.GONE : View.VISIBLE);
            knowButton.setVisibility(leaded ? View.GONE : View.VISIBLE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setStrictPolicy() {
        //拍照上传图片FileUriExposedException
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
    }

    private void hideSystemUi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            // Immersive full screen: bars stay hidden until the user swipes from an edge, and the
            // layout keeps the full screen size measured by adjustVideoLayout.
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE;
            decorView.setSystemUiVisibility(uiOptions);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    //监听扬声器与听筒的切换
    @Override
    public void onConnectionChanged(boolean available, Object... extra) {
        // available true turns the speakerphone off, so the earpiece or headset is used; false
        // turns the speakerphone on.
        if (rtcEngine != null) {
            rtcEngine.setEnableSpeakerphone(!available);//扬声器False对应听筒   true     对应扬声器
        }
    }

    //请求权限
    public boolean requestPermission(String permission, int requestCode) {
        // Returns true only when already granted. Otherwise it starts an asynchronous request,
        // whose answer arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_AUDIO_PERMISSION:
                // An empty result array, as when the prompt is dismissed, counts as a denial and
                // closes the screen.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    exitWithMessage();
                } else {
                    requestPermission(Manifest.permission.CAMERA, REQUEST_CAMERA_PERMISSION);
                }
                break;
            case REQUEST_CAMERA_PERMISSION:
                // Granting the camera is the last step of the chain, so RTC starts here.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initRtc();
                } else {
                    exitWithMessage();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports page resume and pause to the Umeng analytics SDK for session tracking.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Notifies EventBus subscribers that the lesson screen closed, releases everything, then
        // removes the draw receiver registered in registerReceivers.
        EventBus.getDefault().post(new ChatClosedEvent());//发出信号
        this.releaseResources();
        localBroadcastManager.unregisterReceiver(drawReceiver);
        super.onDestroy();
    }

    /**
     * Static and holding only a WeakReference, so queued messages do not keep a finished activity
     * alive. It is bound to the main looper because it is created in onCreate, so every case below
     * may touch views.
     */
    private static class ActivityHandler extends Handler {

        private WeakReference<ChatOneToOneActivity> activityRef;

        ActivityHandler(ChatOneToOneActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ChatOneToOneActivity activity = activityRef.get();
            switch (msg.what) {
                case DRAW_POINT:
                    activity.drawPoint(msg);
                    break;
                case CHANGE_PAGE:
                    // A page change uses clear, while CLEAR_ALL uses markErase, which is a
                    // different palette operation.
                    activity.paletteView.clear();
                    break;
                case REDO:
                    activity.paletteView.redo();
                    break;
                case UNDO:
                    activity.paletteView.undo();
                    break;
                case CLEAR_ALL:
                    activity.paletteView.markErase();
                    break;
                case REPLY_FILE:
                    activity.handleDownloadMessage(msg);
                    break;
                case HIDE_LOADING:
                    activity.hideLoading();
                    break;
                case TEACHER_NOT_ENTER:
                    activity.showTeacherNotEntered();
                    break;
                case TEACHER_LEAVE:
                    activity.showClassEnded();
                    break;
                case TEACHER_LEAVED:
                    activity.showTeacherLeft();
                    break;
                case TEACHER_ENTER:
                    activity.updateTeacherState();
                    break;
                case CLASS_BEGIN:
                    activity.startClassLoading();
                    break;
            }
            super.handleMessage(msg);
        }

    }

    //广播接收者 更新画面
    class DrawListReceiver extends BroadcastReceiver {
        /**
         * An inner class because it calls appendTrace on the activity. A missing "trace" extra is
         * appended as the text "null", since StringBuilder appends null that way.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.update.draw.list".equals(action)) {
                String trace = intent.getStringExtra("trace");
                appendTrace(trace);

            }

        }
    }
}
