/*
 * Runs a student's live classroom screen. A websocket session to a course server drives a shared
 * whiteboard, a chat list, student counts and speaker state, while an Agora RtcEngine carries the
 * remote video and the student's audio. Text from the socket client goes into dispatchMessage,
 * which parses it with one handler per type. Most view changes are posted as numbered Messages to
 * MessageHandler on the main thread, which calls the matching UI method. Whiteboard history is
 * kept as one newline-separated trace string per page, and currentPage picks the page that new
 * strokes append to and that replayTrace redraws. A 3-second ping with a bounded reconnect count
 * keeps the socket alive, and releaseResources tears down the socket, timer, engine and receivers,
 * including from onDestroy.
 */
package com.syrivik.student.ui.activity.video;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.github.barteksc.pdfviewer.PDFView;
import com.umeng.analytics.MobclickAgent;
import com.syrivik.student.ClassroomExitEvent;
import com.syrivik.student.R;
import com.syrivik.student.ShengWang.ConnectionListener;
import com.syrivik.student.ShengWang.ConnectionStateNotifier;
import com.syrivik.student.ShengWang.HeadsetBroadcastReceiver;
import com.syrivik.student.model.card.CommentCard;
import com.syrivik.student.utils.AdapterComment;
import com.syrivik.student.utils.DimenUtils;
import com.syrivik.student.utils.DownloadUtils;
import com.syrivik.student.utils.MD5Utils;
import com.syrivik.student.utils.ZipUtils;
import com.syrivik.student.widet.DragLayout;
import com.syrivik.student.widet.PaletteView;

import de.hdodenhof.circleimageview.CircleImageView;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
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
 * 视频课,直播课授课教室
 */
public class ChatSpeciActivity extends AppCompatActivity implements View.OnClickListener, ConnectionListener, PaletteView.DrawDataCallback {

    // activity log id
    private final static String CLASS_NAME = ChatSpeciActivity.class.getSimpleName();
    private static final String TAG = "ChatSpeciActivity";
    // timer period for ping job
    private static final long PING_PERIOD_MS = 3 * 1000;
    // permission request
    private static final int AUDIO_PERMISSION_REQUEST = 22;
    private static final int CAMERA_PERMISSION_REQUEST = 23;
    /**
     * Created lazily by startControlsTimer and reused after that. dispatchTouchEvent cancels it on
     * a touch-down in the video area, so the control bars stay as toggled until the finger lifts
     * and a new 3-second countdown starts.
     */
    public CountDownTimer hideControlsTimer;
    /**
     * True means the next ping tick may send a Ping. sendPing clears it after sending, and while
     * it stays false each tick only counts pingCountdown down.
     */
    boolean pingPending = true;
    /**
     * Reconnect attempts left before reconnect gives up with an error dialog. With 3, three
     * retries run and the fourth call drops it to -1 and closes the socket. handleTraceInitStudent
     * resets it to 3 when a re-sent history arrives.
     */
    int reconnectTries = 3;
    /**
     * Ticks allowed without pingPending being set back. Starting from 3, the fourth quiet tick
     * after a ping takes it to -1 and calls reconnect, about 12 s at the 3 s period.
     */
    int pingCountdown = 3;
    /**
     * The same list object is handed to AdapterComment, so comments added through the adapter
     * share this backing list.
     */
    private List<CommentCard> comments = new ArrayList<>();
    private ListView commentList;
    private View headerView;
    /**
     * Despite the name, setupRemoteVideo and showRemoteCloseImage put the remote video surface or
     * its placeholder in this container, and setRemoteVideoMuted hides its first child.
     */
    private FrameLayout localVideoContainer;
    /**
     * topVideoLayout and bottomVideoLayout are the control bars that touches toggle and the
     * countdown hides. speakerLayout and speakerContextLayout show the student who currently
     * speaks.
     */
    private RelativeLayout topVideoLayout, bottomVideoLayout, chatVideoLayout, chatRoomLayout, speakerLayout, speakerContextLayout, commentLayout;
    private EditText commentInput;
    private Button sendButton;
    private PaletteView paletteView;
    /**
     * Set from the history status ("1" means started) or by classBegin. It decides whether
     * teacherIn and history replay also start the timer and redraw the current page.
     */
    private boolean classStarted;
    private CircleImageView headImage;
    /**
     * Starts true, and each tap on recoverButton flips it after it has set the speaker panel's
     * visibility from its old value.
     */
    private Boolean speakerContextHidden = true;

    /**
     * setFormat("") and the base set in startChronometer decide what this clock shows; it starts
     * only through message 12.
     */
    private Chronometer chronometer;
    private TextView loadingText;
    private TextView voiceStateText;
    private TextView studentNumText;
    private TextView stuNickText;
    private TextView talkingText;
    private TextView teacherNameText;
    private TextView courseTitleText;

    private ImageView voiceNumImage;
    private ImageView stuVoiceImage;
    private ImageView closeTeacherButton;
    private ImageView videoGoneImage;
    private ImageView backgroundImage;
    private ImageView teacherLeaveImage;
    private ImageView recoverButton;
    private ImageView closeChatButton;
    private ImageView moreMessageButton;
    private ImageView maiButton;
    private ImageView remoteCloseImage;

    private TextView voiceButton;
    private TextView keyboardButton;
    private GifImageView whiteboardLoading;
    private ImageButton backButton;

    private PDFView pdfView;
    private RtcEngine rtcEngine;

    /**
     * Chat lines added so far, including those replayed from history. addComment compares it to
     * chatCount to decide whether to auto-scroll.
     */
    private int commentCount;
    /**
     * Number of chat entries in the history trace at join time, counted by countOccurrences on the
     * raw trace text.
     */
    private int chatCount;
    /**
     * Whether the student has hidden the teacher video locally. updateTeacherVideo re-applies it
     * to the engine each time the teacher appears.
     */
    private Boolean remoteVideoMuted = false;
    /**
     * Starts true because joinChannel mutes the local audio stream, and toggleMic flips it in step
     * with the engine call.
     */
    private Boolean micMuted = true;
    /**
     * Guards reconnect. While true, further reconnect calls do nothing, so only one retry runs at
     * a time, and after releaseResources sets it no retries start.
     */
    private Boolean connectionClosing = false;
    /**
     * Assigned on the background thread started by connectSocket, so it stays null until that
     * thread has run.
     */
    private WebSocketClient socketClient;

    /**
     * Created once in initData on the main thread, so every Message posted to it from the socket,
     * download or RTC threads is handled on the UI thread.
     */
    private ChatSpeciActivity.MessageHandler handler;
    /**
     * Full physical display size from getRealMetrics, used for the video box, the canvas
     * parameters and touch limits.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Sized by computeVideoLayout to a 16:9 box within 80% of the screen width, and vertically
     * centred.
     */
    private RelativeLayout.LayoutParams chatLayoutParams;
    /**
     * videoWidth and videoHeight are the same 16:9 box in pixels, passed to
     * PaletteView.setCanvasParams so strokes scale to it.
     */
    private int videoWidth;
    private int videoHeight;

    private int courseDuration;
    /**
     * Seconds since the class began as reported in the history's deltaSecond, used to backdate the
     * chronometer base.
     */
    private long elapsedSeconds;
    /**
     * Id of the student last announced by speakingNick. handleStudentOut compares it with the
     * leaving student to decide whether to hide the speaker panel.
     */
    private int speakingStudentId;

    /**
     * Registered for ACTION_HEADSET_PLUG in onCreate and unregistered in releaseResources.
     */
    private HeadsetBroadcastReceiver headsetReceiver = new HeadsetBroadcastReceiver();

    /**
     * Ten icons indexed by the 0-9 level that sendVolumeMessage computes, so any level outside
     * that range would be out of bounds.
     */
    private Drawable[] volumeDrawables;


    /**
     * These values all come from the "result" object of the teacherdata intent extra, read by
     * parseTeacherData before the layout is set.
     */
    private String channelName;
    private String channelKey;
    private String courseId;
    private String secret;
    private String serverUrl;
    private String studentId;
    private String courseName;
    private String teacherNick;
    /**
     * Kept as a string from the JSON. joinChannel turns it into the RTC uid and uses "0" when it
     * is null.
     */
    private String agoraUid;
    /**
     * Set by onUserJoined for a uid whose last decimal digit is 1. It is the stream that the
     * teacher-video button mutes or unmutes.
     */
    private int remoteUid;

    private AdapterComment commentAdapter;

    /**
     * Flipped by each tap on the voice button and sent to the server as the WantMai want flag.
     */
    private Boolean wantMai = false;

    /**
     * Static with only a weak reference to the activity, so queued messages do not keep a finished
     * activity in memory. Each what code maps to one UI method of the activity.
     */
    private static class MessageHandler extends Handler {
        private WeakReference<ChatSpeciActivity> activityRef;

        MessageHandler(ChatSpeciActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // get() returns null once the activity has been collected, and the cases below call
            // straight into it.
            ChatSpeciActivity activity = activityRef.get();

            // The codes are posted from helper methods: 1 per stroke point, 2 redo, 3 undo, 4
            // erase mark, 5 clear on page change, 6 show a downloaded page, 7 hide loading, 8-11
            // teacher states, 12 start timer, 13-18 speaker and chat updates.
            switch (msg.what) {
                case 1:
                    activity.drawPoint(msg);
                    break;
                case 2:
                    activity.paletteView.redo();
                    break;
                case 3:
                    activity.paletteView.undo();
                    break;
                case 4:
                    activity.paletteView.markErase();
                    break;
                case 5:
                    activity.paletteView.clear();
                    break;
                case 6:
                    activity.showPageFromMessage(msg);
                    break;
                case 7:
                    activity.hideLoadingAndRefresh();
                    break;
                case 8:
                    activity.showTeacherNotEnter();
                    break;
                case 9:
                    activity.showTeacherLeft();
                    break;
                case 10:
                    activity.showTeacherWaiting();
                    break;
                case 11:
                    activity.updateTeacherVideo();
                    break;
                case 12:
                    activity.showLoadingAndTimer();
                    break;
                case 13:
                    activity.updateMaiCount(msg);
                    break;
                case 14:
                    activity.updateStudentCount(msg);
                    break;
                case 15:
                    activity.handleChatMessage(msg);
                    break;
                case 16:
                    activity.updateCanSpeak(msg);
                    break;
                case 17:
                    activity.showSpeakerInfo(msg);
                    break;
                case 18:
                    activity.resetSpeakerState();
                    break;
                // Posted by sendVolumeMessage for each speaker in the RTC volume report.
                case 22:
                    activity.updateVolume(msg);
                    break;

            }
            // Passes the message on to the base Handler after the UI work; codes with no case only
            // reach this call.
            super.handleMessage(msg);
        }
    }

    /**
     * Handle SDK Events.
     */
    private final IRtcEngineEventHandler rtcEventHandler = new IRtcEngineEventHandler() {
        // RTC callbacks arrive off the UI thread, so view work is moved onto it. Once the first
        // frame of a remote stream is decoded, setupRemoteVideo attaches a surface for that uid.
        @Override
        public void onFirstRemoteVideoDecoded(final int uid, int width, int height, int elapsed) {
            runOnUiThread(() -> setupRemoteVideo(uid));
        }

        // Only a uid ending in decimal digit 1 matters here. When it goes offline its surface is
        // hidden rather than removed, so a later decode can replace it.
        @Override
        public void onUserOffline(final int uid, int reason) {
            runOnUiThread(() -> {
                if (uid % 10 == 1) {
                    setRemoteVideoMuted(true);
                }
            });
        }

        // Records the uid that updateTeacherVideo and toggleTeacherVideo will mute or unmute. It
        // is only a field write, so it runs on the callback thread directly.
        @Override
        public void onUserJoined(final int uid, int elapsed) {
            if (uid % 10 == 1) {
                remoteUid = uid;
            }

        }

        // A remote mute on the tracked uid hides the video surface, and an unmute shows it again.
        @Override
        public void onUserMuteVideo(final int uid, final boolean muted) {
            runOnUiThread(() -> {
                if (uid % 10 == 1) {
                    setRemoteVideoMuted(muted);
                }
            });
        }

        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            Log.d(TAG, "onJoinChannelSuccess");

        }

        @Override
        public void onWarning(int warn) {
        }

        // Any engine error shows the blocking error dialog, and its button releases everything and
        // finishes the activity.
        @Override
        public void onError(int err) {
            runOnUiThread(() -> showErrorDialog(""));
            Log.d(TAG, "onError =" + err);
        }

        // Reports come at the interval set by enableAudioVolumeIndication in joinChannel, 1000 ms.
        // Each entry is scaled to a 0-9 level and posted as message 22.
        @Override
        public void onAudioVolumeIndication(IRtcEngineEventHandler.AudioVolumeInfo[] speakers, int totalVolume) {
            for (IRtcEngineEventHandler.AudioVolumeInfo speaker : speakers
            ) {
                int uid = speaker.uid;
                // onAudioVolumeIndication volume 声音音量
                int volume = speaker.volume;

                sendVolumeMessage(uid, volume);
            }

        }
    };

    /**
     * The order matters: initData must parse the intent and read the screen size before bindViews
     * fills the title texts and computeVideoLayout sizes the video box. Permissions gate startRtc,
     * while the socket connection starts whatever the permission outcome.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Prepares the local folder that downloads are expected to land in, and marks it hidden
        // from media scans.
        createCacheDirectory();
        createNoMediaFile();
        initData();

        setContentView(R.layout.chat_speci_activity);

        // Headset plug broadcasts feed the HeadsetBroadcastReceiver, and the
        // ConnectionStateNotifier listener below switches the speakerphone in onConnectionChanged.
        registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        ConnectionStateNotifier.getInstance().addListener(this);

        bindViews();

        // Must run after initData has set screenWidth and screenHeight, because the box is derived
        // from them.
        computeVideoLayout();
        chatVideoLayout.setLayoutParams(chatLayoutParams);

        DragLayout.setScreenSize(screenWidth, screenHeight);
        // The board area is 80% of the screen width. The last argument 2 is the same value
        // resetSpeakerState restores after a speaker turn.
        int canvasWidth = (int) (screenWidth * 0.8);
        PaletteView.setCanvasParams(canvasWidth, screenHeight, videoWidth, videoHeight, 2);
        // May start RTC at once, or defer it to onRequestPermissionsResult when a permission has
        // to be requested.
        checkPermissions();

        connectChat();

        bindClickListeners();

        // Immersive mode: hide the navigation bar.
        hideSystemUi();
    }

    /**
     * Called by PaletteView for the student's own drawing. The path is kept in the current page's
     * trace so a later replay includes it, and drawType is sent to the server.
     */
    @Override
    public void onDataReady(String drawType, String path) {
        // Skipped before any page has been inserted, because currentPage is -1 until
        // addTraceBuffer runs.
        if (currentPage >= 0) traceBuffers.get(currentPage).append("\n").append(path);
        sendSocketMessage(drawType);
    }

    /**
     * Without storage permission the screen is told to finish. Audio is then checked before
     * camera, because each request is asynchronous and the result handler continues the same
     * chain.
     */
    private void checkPermissions() {
        int storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storagePermission != PackageManager.PERMISSION_GRANTED) {
            exitActivity();
        }

        // Returns false after raising a request. onRequestPermissionsResult then asks for the
        // camera and starts RTC once both are granted.
        boolean granted = checkAndRequestPermission(Manifest.permission.RECORD_AUDIO, AUDIO_PERMISSION_REQUEST);

        if (granted) {
            granted = checkAndRequestPermission(Manifest.permission.CAMERA, CAMERA_PERMISSION_REQUEST);
            if (granted) {
                startRtc();
            }
        }
    }

    /**
     * Fits a 16:9 box into 80% of the width and the full height. For 2400x1000, 1920/16=120
     * exceeds 1000/9=111, so height is 1000 and width is 111*16=1776. For 2340x1080, 117 does not
     * exceed 120, so width is 1872 and height 1053.
     */
    private void computeVideoLayout() {
        // The left side is floating point, while screenHeight / 9 is integer division, which is
        // why 1000 gives 111 and not 111.1.
        if (screenWidth * 0.8 / 16 > screenHeight / 9) {
            videoHeight = screenHeight;
            videoWidth = screenHeight / 9 * 16;
            // The same integer division is used here, so the box can be a few pixels narrower than
            // a true 16:9 of the height.
            chatLayoutParams = new RelativeLayout.LayoutParams((screenHeight / 9) * 16, screenHeight);
        } else {
            videoHeight = (int) (screenWidth * 0.8 / 16 * 9);
            videoWidth = (int) (screenWidth * 0.8);
            chatLayoutParams = new RelativeLayout.LayoutParams((int) (screenWidth * 0.8), (int) (screenWidth * 0.8 / 16 * 9));
        }

        // The box is vertically centred in its parent, which matters in the width-limited branch
        // where it is shorter than the screen.
        chatLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
    }

    // 初始化界面和视频
    private void bindViews() {
        // View lookups must follow setContentView in onCreate. courseName and teacherNick must
        // already be parsed by initData for the texts set below.
        keyboardButton = findViewById(R.id.jian_pan);
        backButton = findViewById(R.id.my_back_button);
        voiceButton = findViewById(R.id.my_voice_button);
        teacherLeaveImage = findViewById(R.id.my_teacher_leave);
        topVideoLayout = findViewById(R.id.top_video_view);
        bottomVideoLayout = findViewById(R.id.bottom_video_view);
        // Built in code instead of from the layout. showRemoteCloseImage swaps it into the video
        // container.
        remoteCloseImage = new ImageView(this);
        whiteboardLoading = findViewById(R.id.whiteboard_loading);
        loadingText = findViewById(R.id.loading_text);
        localVideoContainer = findViewById(R.id.local_video_view_container);
        voiceStateText = findViewById(R.id.my_voice_state);
        studentNumText = findViewById(R.id.student_num);
        courseTitleText = findViewById(R.id.coures_title);
        recoverButton = findViewById(R.id.recover_button);
        teacherNameText = findViewById(R.id.teacher_name);
        chatVideoLayout = findViewById(R.id.chat_video_view);
        backgroundImage = findViewById(R.id.background);
        chatRoomLayout = findViewById(R.id.chat_room);
        paletteView = findViewById(R.id.palette);
        // The student starts in draw mode with drawing allowed, and replayTrace sets drawing on
        // again after each replay.
        paletteView.setMode(PaletteView.DrawMode.DRAW);
        paletteView.setCanDraw(true);
        chronometer = findViewById(R.id.video_chat_time);
        closeTeacherButton = findViewById(R.id.close_teacher_video);
        videoGoneImage = findViewById(R.id.video_gone);
        maiButton = findViewById(R.id.mai_view);
        speakerLayout = findViewById(R.id.speaker_view);
        speakerContextLayout = findViewById(R.id.speaker_context);
        moreMessageButton = findViewById(R.id.more_message);
        pdfView = findViewById(R.id.pdfview);
        commentList = findViewById(R.id.comment_list);
        commentInput = findViewById(R.id.comment_content);
        sendButton = findViewById(R.id.comment_send);
        closeChatButton = findViewById(R.id.close_chat);
        talkingText = findViewById(R.id.talking_view);
        headImage = findViewById(R.id.head_view);
        stuNickText = findViewById(R.id.stu_nick);
        voiceNumImage = findViewById(R.id.voice_num);
        stuVoiceImage = findViewById(R.id.stu_voice_num);
        commentLayout = findViewById(R.id.rl_comment);

        courseTitleText.setText(courseName);
        teacherNameText.setText(teacherNick);
        chronometer.setFormat("");

        // 初始化列表
        commentAdapter = new AdapterComment(getApplicationContext(), comments);
        // The adapter and addComment share the comments list, and addComment adds rows through the
        // adapter.
        commentList.setAdapter(commentAdapter);
    }

    // 初始化数据
    private void initData() {

        // Guarded so a second call reuses the existing handler and messages already queued to it
        // are not orphaned.
        if (handler == null) {
            handler = new ChatSpeciActivity.MessageHandler(this);
        }

        // 获取老师信息
        parseTeacherData(getIntent().getStringExtra("teacherdata"));

        // 10个音量状态图片
        volumeDrawables = new Drawable[]{
                getResources().getDrawable(R.mipmap.mai_0),
                getResources().getDrawable(R.mipmap.mai_1),
                getResources().getDrawable(R.mipmap.mai_2),
                getResources().getDrawable(R.mipmap.mai_3),
                getResources().getDrawable(R.mipmap.mai_4),
                getResources().getDrawable(R.mipmap.mai_5),
                getResources().getDrawable(R.mipmap.mai_6),
                getResources().getDrawable(R.mipmap.mai_7),
                getResources().getDrawable(R.mipmap.mai_8),
                getResources().getDrawable(R.mipmap.mai_9)
        };

        // 获取屏幕高宽
        DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics includes the area of the system bars, which hideSystemUi hides, so the
        // layout uses the full physical screen.
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    // 创建本地资源文件夹
    private void createCacheDirectory() {
        // mkdirs also creates any missing parent folders, and does nothing if the folder already
        // exists.
        File cache = new File("");
        if (!cache.exists()) {
            cache.mkdirs();
        }
    }

    // 添加 nomedia 文件
    private void createNoMediaFile() {
        // A .nomedia file tells Android's media scanner to skip the folder, so downloaded page
        // images do not appear in galleries. A failure is only printed.
        try {
            File noMedia = new File("", ".nomedia");
            if (!noMedia.exists()) {
                noMedia.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every listed view routes to onClick, which picks the action by view id. paletteView reports
     * the student's strokes through onDataReady.
     */
    private void bindClickListeners() {
        backButton.setOnClickListener(this);
        voiceButton.setOnClickListener(this);
        keyboardButton.setOnClickListener(this);
        recoverButton.setOnClickListener(this);
        chatVideoLayout.setOnClickListener(this);
        closeTeacherButton.setOnClickListener(this);
        maiButton.setOnClickListener(this);
        moreMessageButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        closeChatButton.setOnClickListener(this);

        //设置监听paletteView的数据回调
        paletteView.setCallback(this);

        //评论列表适配器添加滚动事件监听方法
        commentList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            // Reads the first or last row's position when the list is at its top or bottom, and
            // leaves scrolling and list state unchanged.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem == 0) {
                    final View firstVisibleItemView = commentList.getChildAt(0);
                    if (firstVisibleItemView != null) {
                        firstVisibleItemView.getTop();
                    }
                } else if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    final View lastVisibleItemView = commentList.getChildAt(commentList.getChildCount() - 1);
                    if (lastVisibleItemView != null) {
                        lastVisibleItemView.getBottom();
                        commentList.getHeight();
                    }
                }
            }
        });
    }

    /**
     * The IMMERSIVE flags need API 19, hence the KITKAT check. With non-sticky immersive mode, a
     * swipe from the edge brings the bars back until these flags are set again.
     */
    private void hideSystemUi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(uiOptions);
            // A translucent navigation bar lets content draw behind it when it reappears, matching
            // the LAYOUT_HIDE_NAVIGATION flag above.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    /**
     * Shows a toast and finishes without calling releaseResources directly. The teardown then
     * happens in onDestroy.
     */
    private void exitActivity() {
        showToast("");
        finish();
    }

    // 解析教师数据
    private void parseTeacherData(String data) {
        // Any missing or mistyped key throws and is only printed. Fields read after the failing
        // key keep their defaults (null strings, courseDuration 0), which later code such as
        // joinChannel has to tolerate.
        try {
            JSONObject jsonObject = new JSONObject(data);
            JSONObject jsonData = jsonObject.getJSONObject("result");

            channelName = jsonData.getString("channelName");
            channelKey = jsonData.getString("channelKey");
            courseId = jsonData.getString("courseId");
            secret = jsonData.getString("secret");
            serverUrl = jsonData.getString("");
            agoraUid = jsonData.getString("uid");
            studentId = jsonData.getString("studentId");
            courseName = jsonData.getString("courseName");
            teacherNick = jsonData.getString("teacherNick");

            // Read last, so it is only set when every string key above was present.
            courseDuration = jsonData.getInt("courseDuration");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 下载照片的方法
    public void downloadPageAsync(String path, boolean needClear) {
        // Runs on a new thread because DownloadUtils.download is called synchronously here. The
        // page is only shown after it returns.
        new Thread(() -> {
            DownloadUtils.download(path);
            String dstPath = "";
            // The local name is the MD5 of the URL plus .pdf for PDFs and .png for any other URL,
            // so showPage can pick the viewer by suffix.
            if (path.endsWith(".pdf")) {
                dstPath = dstPath + MD5Utils.string2md5(path) + ".pdf";
            } else {
                dstPath = dstPath + MD5Utils.string2md5(path) + ".png";
            }

            Message msg = new Message();
            msg.what = 6;
            Bundle data = new Bundle();
            data.putString("path", dstPath);
            data.putBoolean("updata", needClear);
            msg.setData(data);
            // Message 6 carries the local path and the "updata" flag. showPageFromMessage clears
            // the palette first when the flag is true.
            handler.sendMessage(msg);
        }).start();
    }

    // 连接教室服务器
    private void connectChat() {
        // The URL joins serverUrl, a /course path and a query holding courseId and studentId, so
        // parseTeacherData must have succeeded before this runs.
        String url = "" + serverUrl + "/course?c=" + courseId + "" + studentId;
        connectSocket(url);
    }

    // /////////////////////////////////////////////////////////////////////////// 服务器通信

    private void connectSocket(String url) {
        // The StudentIn login JSON is built by string concatenation, so courseId and secret are
        // placed into it without escaping.
        final String loginCommand = "{\"method\":\"StudentIn\",\"params\":{\"courseId\":\"" + courseId + "\",\"secret\":\"" + secret + "\"}}";
        // The client is created and connected on a new thread, so socketClient becomes visible to
        // other methods only after that thread has run.
        new Thread(() -> {
            try {
                // ChatSpeciSocketClient gets the activity, the URI, the RFC 6455 draft and the
                // login command.
                socketClient = new ChatSpeciSocketClient(this, new URI(url), new Draft_6455(), loginCommand);
                socketClient.connect();
            } catch (URISyntaxException e) {
                e.printStackTrace();
                Log.d(TAG, "mStuSocketClient URISyntaxException " + e);
            }
        }).start();
    }

    /**
     * Called from sendPing on the timer thread. It stops pinging first, so no further ticks reach
     * reconnect while it decides whether to retry or give up.
     */
    final void reconnect() {
        // A cancelled TimerTask cannot be scheduled again, so it is dropped and startPingTimer
        // makes a new one.
        if (pingTask != null) {
            pingTask.cancel();
            pingTask = null;
        }

        // A cancelled Timer cannot take new tasks either, so it is nulled for startPingTimer to
        // recreate.
        if (pingTimer != null) {
            pingTimer.purge();
            pingTimer.cancel();
            pingTimer = null;
        }

        // connectionClosing is true while a retry is pending or after teardown, so overlapping
        // calls neither retry twice nor use up extra tries.
        if (!connectionClosing) {
            reconnectTries--;
            // Once tries run out, the socket is closed and the error dialog's button releases
            // everything and finishes.
            if (reconnectTries < 0) {
                connectionClosing = true;
                // The calling timer thread has no Looper of its own, so one is prepared to build
                // the dialog here, and Looper.loop then keeps this thread serving it.
                Looper.prepare();
                socketClient.close();
                showErrorDialog("无法获取数据，请连接网络后重试哦");
                Looper.loop();
            } else {
                // Set before the retry thread starts, so a reconnect arriving during the 2-second
                // wait does nothing.
                connectionClosing = true;
                new Thread() {
                    @Override
                    public void run() {
                        Looper.prepare();
                        try {
                            // Waits 2 s before reconnecting, then clears the flag so a later
                            // failure can retry again. An interrupt skips the reconnect and leaves
                            // the flag set.
                            Thread.sleep(2 * 1000);
                            connectChat();
                            connectionClosing = false;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Looper.loop();
                    }
                }.start();
            }

        }
    }

    // ////////////////////////////////////////////////////////////////////////// socket ping pong

    private Timer pingTimer = new Timer();
    /**
     * Shared between startPingTimer and the teardown in reconnect and releaseResources, which
     * cancel and null both fields.
     */
    private TimerTask pingTask;

    /**
     * Schedules sendPing at once and then every PING_PERIOD_MS, recreating the timer or task if
     * reconnect or releaseResources nulled them.
     */
    final void startPingTimer() {
        try {
            // A nulled timer or task means an earlier run was cancelled, and neither object can be
            // reused after cancel().
            if (pingTimer == null) {
                pingTimer = new Timer();
            }

            if (pingTask == null) {
                pingTask = new TimerTask() {
                    @Override
                    public void run() {
                        sendPing();
                    }
                };
            }
            // Scheduling a task that is already scheduled throws IllegalStateException, which the
            // catch below prints.
            pingTimer.schedule(pingTask, 0, PING_PERIOD_MS);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * One Ping is sent, then each tick with pingPending still false uses up one unit of
     * pingCountdown. Neither counter is reset in this method.
     */
    private void sendPing() {
        JSONObject json = null;
        try {
            // Sending clears the flag, so the next tick starts counting down unless pingPending
            // has been set true again.
            if (pingPending) {
                json = new JSONObject();
                json.put("method", "Ping");
                pingPending = false;
                sendSocketMessage(json.toString());
            } else {
                // From 3 the ticks give 2, 1, 0, -1, and the fourth triggers reconnect.
                pingCountdown--;
                if (pingCountdown < 0) {
                    reconnect();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    // ///////////////////////////////////////////////////////////////////////// dispatcher

    private void showErrorDialog(String msg) {
        // Not cancelable, so the only way out is the button, which releases all resources and
        // finishes. Callers off the UI thread wrap it in runOnUiThread or prepare a Looper first.
        new AlertDialog.Builder(this)
                .setTitle("")
                .setMessage(msg)
                .setPositiveButton("", (dialog, whichButton) -> {
                    // Resources are released before finish so the socket, timers and engine stop
                    // even if onDestroy runs later.
                    releaseResources();
                    finish();
                }).setCancelable(false).show();
    }

    /**
     * Parses one socket frame and routes it by its "type" field. A missing type or malformed JSON
     * throws JSONException back to the socket client.
     */
    final void dispatchMessage(String string) throws JSONException {
        JSONObject jsonObject = new JSONObject(string);

        String type = jsonObject.getString("type");

        // Pong frames come every ping period, so they are kept out of the log.
        if (!type.equals("pong")) {
            Log.d(TAG, "" + string);
        }

        // Unknown types fall through the switch with no effect.
        switch (type) {
            case "traceUpdate":
                handleTraceUpdate(jsonObject);
                break;

            case "traceInitStudent":
                handleTraceInitStudent(jsonObject);
                break;

            case "teacherIn":
                handleTeacherIn();
                break;

            case "teacherOut":
                handleTeacherOut();
                break;

            case "classBegin":
                handleClassBegin();
                break;

            case "classOver":
                // showToast posts itself to the UI thread, and the activity then tears down and
                // finishes straight away.
                showToast("本堂课已结束");
                releaseResources();
                finish();
                break;

            case "kickOffline":
                // The dialog is built on the UI thread, and its button ends the class.
                runOnUiThread(() -> showErrorDialog("您已被移出直播间"));
                break;

            case "remoteNoCapture":
                // Runs on the calling thread and hides the current video surface directly, without
                // posting to the handler.
                setRemoteVideoMuted(true);
                break;

            case "maiListCount":
                handleMaiListCount(jsonObject);
                break;

            case "studentIn":
                handleStudentIn(jsonObject);
                break;

            case "studentOut":
                handleStudentOut(jsonObject);
                break;

            case "chatText":
                handleChatText(jsonObject);
                break;

            case "setMaiStatus":
                handleSetMaiStatus(jsonObject);
                break;

            case "speakingNick":
                handleSpeakingNick(jsonObject);
                break;

            case "removeMic":
                // Message 18 restores the non-speaking state: default canvas, panels hidden, local
                // audio muted and the voice button enabled.
                sendRemoveMic();
                break;
        }
    }

    /**
     * The message has no payload because resetSpeakerState needs no data.
     */
    private void sendRemoveMic() {
        Message msg = new Message();
        msg.what = 18;
        handler.sendMessage(msg);
    }

    /**
     * Runs on the calling thread and downloads the head image synchronously before posting, so the
     * UI only gets a path to a file already fetched. Message 17 then shows or hides the speaker
     * panel by canSpeak.
     */
    private void handleSpeakingNick(JSONObject jsonObject) throws JSONException {
        int id;
        try {
            JSONObject content = jsonObject.getJSONObject("content");
            String nick = content.getString("nick");
            Boolean canSpeak = content.getBoolean("canSpeak");
            id = content.getInt("");
            speakingStudentId = id;
            String head = content.getString("head");

            // The head image's local file name uses the same MD5-plus-suffix scheme as
            // downloadPageAsync.
            DownloadUtils.download(head);
            String headPath = "";
            if (head.endsWith(".pdf")) {
                headPath = headPath + MD5Utils.string2md5(head) + ".pdf";
            } else {
                headPath = headPath + MD5Utils.string2md5(head) + ".png";
            }

            Bundle bundle = new Bundle();
            bundle.putString("path", headPath);
            bundle.putInt("", id);
            bundle.putString("nick", nick);
            bundle.putBoolean("canSpeak", canSpeak);

            Message msg = new Message();
            msg.what = 17;
            msg.setData(bundle);
            // The bundle carries the local path, nick and canSpeak for showSpeakerInfo.
            handler.sendMessage(msg);
        } catch (NumberFormatException e) {
            Log.e("ChatSpeciActivity", "typeIsSpeakingNick方法id为null");
        }


    }

    /**
     * Forwards the server's canSpeak flag as message 16. updateCanSpeak then opens the student's
     * audio or hides the speaker panels.
     */
    private void handleSetMaiStatus(JSONObject jsonObject) throws JSONException {
        JSONObject content = jsonObject.getJSONObject("content");
        Boolean canSpeak = content.getBoolean("canSpeak");

        Bundle bundle = new Bundle();
        bundle.putBoolean("canSpeak", canSpeak);

        Message msg = new Message();
        msg.what = 16;
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * All four fields must be present or JSONException propagates. The values travel as message 15
     * to addComment.
     */
    private void handleChatText(JSONObject jsonObject) throws JSONException {
        JSONObject content = jsonObject.getJSONObject("content");
        String nick = content.getString("nick");
        String message = content.getString("message");
        String studentId = content.getString("studentId");
        String teacherId = content.getString("teacherId");


        Bundle bundle = new Bundle();
        bundle.putString("nick", nick);
        bundle.putString("message", message);
        bundle.putString("studentId", studentId);
        bundle.putString("teacherId", teacherId);

        Message msg = new Message();
        msg.what = 15;
        msg.setData(bundle);
        handler.sendMessage(msg);

    }

    /**
     * isShowSpeaker is true only when the leaving student is the one last announced as speaking,
     * so the speaker panel is hidden along with the count update.
     */
    private void handleStudentOut(JSONObject jsonObject) throws JSONException {
        int stuNum, stuId;
        try {
            JSONObject content = jsonObject.getJSONObject("content");
            stuNum = content.getInt("studentCount");
            stuId = content.getInt("studentId");

            Bundle bundle = new Bundle();
            bundle.putInt("stunum", stuNum);
            // A student id equal to the default 0 of speakingStudentId would also match before any
            // speakingNick arrives.
            bundle.putBoolean("isShowSpeaker", stuId == speakingStudentId);

            Message msg = new Message();
            msg.what = 14;
            msg.setData(bundle);
            handler.sendMessage(msg);
        } catch (NumberFormatException e) {
            Log.e("ChatSpeciActivity", "typeIsStudentOut方法studentCount或studentId为空");
        }
    }

    /**
     * Shares message 14 with studentOut but leaves out isShowSpeaker, so updateStudentCount reads
     * false and keeps the speaker panel.
     */
    private void handleStudentIn(JSONObject jsonObject) throws JSONException {
        int stuNum;
        try {
            JSONObject content = jsonObject.getJSONObject("content");
            stuNum = content.getInt("studentCount");

            Bundle bundle = new Bundle();
            bundle.putInt("stunum", stuNum);

            Message msg = new Message();
            msg.what = 14;
            msg.setData(bundle);
            handler.sendMessage(msg);
        } catch (NumberFormatException e) {
            Log.e("ChatSpeciActivity", "typeIsStudentIn方法studentCount为空");
        }
    }

    /**
     * Forwards the server's "num" as message 13, which updateMaiCount writes into voiceStateText.
     */
    private void handleMaiListCount(JSONObject jsonObject) throws JSONException {
        int maiCount;
        try {
            JSONObject content = jsonObject.getJSONObject("content");
            maiCount = content.getInt("num");

            Bundle bundle = new Bundle();
            bundle.putInt("mainum", maiCount);

            Message msg = new Message();
            msg.what = 13;
            msg.setData(bundle);
            handler.sendMessage(msg);
        } catch (NumberFormatException e) {
            Log.e("ChatSpeciActivity", "typeIsMailListCount方法num为空");
        }
    }

    /**
     * Posts 11 to refresh teacher video and loading, then 12 to show loading and start the clock,
     * then replays the current page. The queue order means the replay's final 7 hides the loading
     * again.
     */
    private void handleClassBegin() throws JSONException {
        classStarted = true;

        Message msg = new Message();
        msg.what = 11;
        handler.sendMessage(msg);
        sendStartTimerMessage();
        // Needs at least one page, because currentPage is -1 until an insert item has created a
        // trace buffer.
        replayTrace(traceBuffers.get(currentPage).toString());
    }

    /**
     * Message 9 shows the teacher-left image and disables the teacher-video button.
     */
    private void handleTeacherOut() {
        Message msg = new Message();
        msg.what = 9;
        handler.sendMessage(msg);
    }

    /**
     * Refreshes the teacher video state. A class already running also restarts the clock and
     * redraws the current page from its stored trace.
     */
    private void handleTeacherIn() throws JSONException {
        Message msg = new Message();
        msg.what = 11;
        handler.sendMessage(msg);
        if (classStarted) {
            sendStartTimerMessage();
            replayTrace(traceBuffers.get(currentPage).toString());
        }
    }

    /**
     * Rebuilds all state from the server's join snapshot: teacher and class state, student count,
     * elapsed time and the gzip trace of pages, strokes and chat. It runs again after each
     * reconnect.
     */
    private void handleTraceInitStudent(JSONObject jsonObject) throws JSONException {

        int studentCount;
        int pageIndex;
        try {
            // A non-empty buffer list means this is a repeat snapshot after reconnect, so pages
            // are dropped and the retry budget is restored before rebuilding.
            if (traceBuffers.size() != 0) {
                traceBuffers.clear();
                currentPage = -1;
                reconnectTries = 3;
            }
            JSONObject content = jsonObject.getJSONObject("content");
            Boolean teacherIn = content.getBoolean("teacherIn");
            // Status "1" counts as started. Any other value, including a missing one that throws,
            // leaves the class not started.
            classStarted = content.getString("status").equals("1");
            // The four combinations map to 8 (no teacher, not started), 10 (teacher waiting), 9
            // (teacher gone mid-class) and 11 (teacher present in class).
            if (!teacherIn && !classStarted) {
                Message msg = new Message();
                msg.what = 8;
                handler.sendMessage(msg);
            } else if (teacherIn && !classStarted) {
                Message msg = new Message();
                msg.what = 10;
                handler.sendMessage(msg);
            } else if (!teacherIn && classStarted) {
                Message msg = new Message();
                msg.what = 9;
                handler.sendMessage(msg);
            } else {
                Message msg = new Message();
                msg.what = 11;
                handler.sendMessage(msg);
            }

            // 学生人数
            studentCount = content.getInt("studentCount");

            Bundle bundle = new Bundle();
            bundle.putInt("stunum", studentCount);

            Message msg = new Message();
            msg.what = 14;
            msg.setData(bundle);
            handler.sendMessage(msg);

            // Read as an int and kept for startChronometer, which backdates the clock by this many
            // seconds.
            elapsedSeconds = content.getInt("deltaSecond");

            String traceRet = content.getString("trace");
            // The trace arrives gzip-compressed as a string and decompresses to one JSON item per
            // line.
            traceRet = ZipUtils.decompressForGzip(traceRet);

            if (!TextUtils.isEmpty(traceRet)) {
                // Counts the chat items by matching their literal JSON prefix, so addComment knows
                // how many of the next lines are history to auto-scroll through.
                chatCount = countOccurrences(traceRet, "\"type\":\"chat\",\"nick\":\"");

                // Items are applied in order. For the lines insert A, draw, insert B, page 0,
                // draw, page 0 ends with A and both draws and page 1 holds B alone.
                String[] items = traceRet.split("\n");
                for (String item : items
                ) {
                    JSONObject traceItem = new JSONObject(item);
                    String type = traceItem.getString("type");

                    // Item types outside these cases are skipped, and page items are not stored in
                    // any buffer.
                    switch (type) {
                        case "draw":
                        case "redo":
                        case "undo":
                        case "clear":
                            appendTrace(String.valueOf(traceItem));
                            break;
                        case "insert":
                            // Creates a page right after the current one and makes it current.
                            // Inserts here do not download anything; downloadCurrentPage and the
                            // replay below do.
                            addTraceBuffer(String.valueOf(traceItem));
                            break;
                        case "page":
                            pageIndex = traceItem.getInt("page");
                            // setCurrentPage ignores indexes outside the buffers built so far, so
                            // a page item must follow the insert that created it.
                            setCurrentPage(pageIndex);
                            break;
                        case "chat":
                            String nick = traceItem.getString("nick");
                            String message = traceItem.getString("message");
                            String studentId = traceItem.getString("studentId");
                            String teacherId = traceItem.getString("teacherId");

                            Bundle bundles = new Bundle();
                            bundles.putString("nick", nick);
                            bundles.putString("message", message);
                            bundles.putString("studentId", studentId);
                            bundles.putString("teacherId", teacherId);

                            Message msgs = new Message();
                            msgs.what = 15;
                            msgs.setData(bundles);
                            handler.sendMessage(msgs);
                            break;

                    }
                }
            }

            // Prefetches pageUrls at pageIndex, which is a separate field from currentPage and
            // stays 0 unless changed elsewhere.
            downloadCurrentPage();

            // Only a class already running redraws the board, and that needs at least one page in
            // the snapshot.
            if (classStarted) {
                sendStartTimerMessage();
                replayTrace(traceBuffers.get(currentPage).toString());
            }
        } catch (NumberFormatException e) {
            Log.e("ChatSpeciActivity", "typeIsInitStudent方法studentCount,deltaSecond或page为空");
        }
    }

    /**
     * Applies a live batch of trace items: each is stored on the current page and drawn or acted
     * on at once, then one message 7 hides loading and refreshes the palette.
     */
    private void handleTraceUpdate(JSONObject jsonObject) throws JSONException {

        try {
            JSONObject content = jsonObject.getJSONObject("content");
            String trace = content.getString("trace");

            // The trace field is itself a JSON array string, parsed separately from the outer
            // frame.
            JSONArray jsonArray = new JSONArray(trace);
            int arrayLen = jsonArray.length();

            for (int i = 0; i < arrayLen; i++) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                String typeName = jsonObj.getString("type");

                if (!typeName.equals("pong")) {
                    Log.d(TAG, "typeIsTraceUpdate type:" + typeName);
                }

                int type;
                // Names are first mapped to local codes 0-5, and unknown names become -1 and are
                // skipped by the second switch.
                switch (typeName) {
                    case "draw":
                        type = 0;
                        break;
                    case "redo":
                        type = 1;
                        break;
                    case "undo":
                        type = 2;
                        break;
                    case "clear":
                        type = 3;
                        break;
                    case "page":
                        type = 4;
                        break;
                    case "insert":
                        type = 5;
                        break;

                    default:
                        type = -1;
                }

                switch (type) {
                    case 0:
                        appendTrace(String.valueOf(jsonObj));
                        // Each point of the path becomes its own message 1, so points render in
                        // order through the handler queue.
                        handleDrawPath(jsonObj);
                        break;
                    case 1:
                        appendTrace(String.valueOf(jsonObj));
                        sendRedoMessage();
                        break;
                    case 2:
                        appendTrace(String.valueOf(jsonObj));
                        sendUndoMessage();
                        break;
                    case 3:
                        appendTrace(String.valueOf(jsonObj));
                        // Despite its name, sendClearMessage posts code 4, which the handler maps
                        // to paletteView.markErase, while page changes use code 5 for a full
                        // clear.
                        sendClearMessage();
                        break;
                    case 4:
                        int toPage = jsonObj.getInt("page");
                        // Out-of-range pages are ignored instead of creating a page, because pages
                        // only come from insert items.
                        if (toPage >= 0 && toPage < traceBuffers.size()) {
                            setCurrentPage(toPage);
                            // Clears the palette (code 5) before replaying the new page's strokes,
                            // so strokes from the old page do not stay on screen.
                            sendPageMessage();
                            replayTrace(traceBuffers.get(currentPage).toString());
                        }
                        break;
                    case 5:
                        // A live insert downloads and shows the page with needClear true, so the
                        // palette is wiped when the new background appears.
                        addTraceBuffer(String.valueOf(jsonObj));
                        handleInsertUrl(jsonObj, true);
                        break;
                    default:
                }
            }

            //刷新图片
            Message msg = new Message();
            // Posted after all item messages, so the loading overlay hides and the palette
            // refreshes only once the batch has been queued.
            msg.what = 7;
            handler.sendMessage(msg);

        } catch (NumberFormatException e) {
            Log.e("ChatSpeciActivity", "typeIsTraceUpdate方法page为空");
        }
    }

    /**
     * A non-empty URL is downloaded on a background thread before showing. An empty one posts
     * message 6 with a null path straight away, which showPage renders as a white background.
     */
    private void handleInsertUrl(JSONObject jsonObj, boolean needClear) throws JSONException {
        String pageUrl = jsonObj.getString("");
        if (!TextUtils.isEmpty(pageUrl)) {
            downloadPageAsync(pageUrl, needClear);
        } else {
            // Keeps the same bundle shape as downloadPageAsync so showPageFromMessage handles both
            // cases alike.
            Bundle data = new Bundle();
            data.putString("path", null);
            data.putBoolean("updata", needClear);
            Message msg = new Message();
            msg.what = 6;
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    /**
     * Code 5 maps to paletteView.clear, which wipes the board before a page change is replayed.
     */
    private void sendPageMessage() {
        Message msg = new Message();
        msg.what = 5;
        handler.sendMessage(msg);
    }

    /**
     * Code 4 maps to paletteView.markErase in the handler.
     */
    private void sendClearMessage() {
        Message msg = new Message();
        msg.what = 4;
        handler.sendMessage(msg);
    }

    /**
     * Code 3 maps to paletteView.undo.
     */
    private void sendUndoMessage() {
        Message msg = new Message();
        msg.what = 3;
        handler.sendMessage(msg);
    }

    /**
     * Code 2 maps to paletteView.redo.
     */
    private void sendRedoMessage() {
        Message msg = new Message();
        msg.what = 2;
        handler.sendMessage(msg);
    }

    /**
     * Splits a draw item into one message per point, each carrying its position, its index in the
     * path, the path length and the stroke colour, which paletteView.replayPoint uses to rebuild
     * the stroke.
     */
    private void handleDrawPath(JSONObject jsonObj) throws JSONException {
        String color = jsonObj.getString("color");
        JSONArray drawPath = jsonObj.getJSONArray("path");
        // send path (point, ...) message
        for (int j = 0; j < drawPath.length(); j++) {
            // Each point is a two-element array read as doubles and narrowed to floats for the
            // bundle.
            JSONArray point = drawPath.getJSONArray(j);
            double x = point.getDouble(0);
            double y = point.getDouble(1);

            Bundle bundle = new Bundle();
            bundle.putFloat("", (float) x);
            bundle.putFloat("", (float) y);
            bundle.putInt("", j);
            bundle.putInt("", drawPath.length());
            bundle.putString("color", color);

            Message msg = new Message();
            msg.what = 1;
            msg.setData(bundle);
            // Sent one by one, so a path of n points queues n messages in order ahead of any later
            // code 7.
            handler.sendMessage(msg);
        }
    }

    /**
     * Does nothing when pageIndex is outside pageUrls. Otherwise it downloads that URL on a new
     * thread without showing it, so a later insert replay finds the file.
     */
    private void downloadCurrentPage() {
        if (pageIndex < 0 || pageIndex >= pageUrls.size()) {
            return;
        }
        final String pageUrl = pageUrls.get(pageIndex);
        new Thread(() -> {
            DownloadUtils.download(pageUrl);
        }).start();
    }

    /**
     * Code 12 shows the loading overlay and starts the chronometer from elapsedSeconds.
     */
    private void sendStartTimerMessage() {
        Message msg = new Message();
        msg.what = 12;
        handler.sendMessage(msg);

    }

    // 重放当前页的笔迹
    private void replayTrace(String traceRet) throws JSONException {
        // A page buffer starts with its insert item and gets each later item after a newline, so
        // splitting on newlines gives one JSON item per entry.
        String[] dataItems = traceRet.split("\n");
        Log.e("ChatSpeciActivity", "" + dataItems.length);

        for (String item : dataItems) {
            JSONObject jsonObject = new JSONObject(item);
            String typeName = jsonObject.getString("type");
            int type;
            switch (typeName) {
                case "draw":
                    type = 0;
                    break;
                case "redo":
                    type = 1;
                    break;
                case "undo":
                    type = 2;
                    break;
                case "clear":
                    type = 3;
                    break;
                case "insert":
                    type = 4;
                    break;

                default:
                    type = -1;
            }
            // Codes differ from handleTraceUpdate (insert is 4 here) and there is no page case,
            // because a buffer only holds one page's items.
            switch (type) {
                case 0:
                    handleDrawPath(jsonObject);
                    break;
                case 1:
                    sendRedoMessage();
                    break;
                case 2:
                    sendUndoMessage();
                    break;
                case 3:
                    sendClearMessage();
                    break;
                case 4:
                    // needClear is false because the download finishes after the stroke messages
                    // are queued, and a clear at that point would wipe the strokes just replayed.
                    handleInsertUrl(jsonObject, false);
                    break;
            }
        }

        //刷新图片
        Message msg = new Message();
        // Queued after every stroke message, so the loading overlay hides only after the replayed
        // points are drawn.
        msg.what = 7;
        handler.sendMessage(msg);

        // Turns student drawing back on after each replay.
        paletteView.setCanDraw(true);
    }

    /**
     * Sets the base in the past by the server's elapsed time. With deltaSecond 125 the base is
     * 125000 ms before now, so the count continues from the class start instead of zero.
     */
    private void startChronometer() {
        chronometer.setBase(SystemClock.elapsedRealtime() - elapsedSeconds * 1000);
        chronometer.start();
    }

    // 滚动到底部、触发每次增加的聊天内容时、调用这个方法
    private void addComment(String stuNick, String stuMsg, String stuId, String teaId) {
        // Counted before the comparison below, so the n-th chat line added is compared as n
        // against chatCount.
        commentCount++;

        commentList.removeHeaderView(headerView);

        CommentCard commentCard = new CommentCard();
        commentCard.setName(stuNick + "");
        commentCard.setContent(stuMsg);
        commentCard.setStudentId(stuId);
        commentCard.setTeacherId(teaId);
        commentAdapter.addComment(commentCard);

        // History lines (the first chatCount additions) always scroll to the end. A live line
        // scrolls only if the user was already at the bottom, that is, the last visible row was
        // the previous last item at count-2.
        if (commentCount <= chatCount) {
            moreMessageButton.setVisibility(View.GONE);
            commentList.post(() -> commentList.setSelection(commentAdapter.getCount()));
        } else if (commentList.getLastVisiblePosition() == commentAdapter.getCount() - 2) {
            moreMessageButton.setVisibility(View.GONE);
            commentList.post(() -> commentList.setSelection(commentAdapter.getCount()));
        } else {
            moreMessageButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Picks the viewer by file suffix: a bitmap in backgroundImage for .png, PDFView for .pdf, and
     * a white background for null. Any other suffix leaves the views unchanged.
     */
    private void showPage(String path) {
        if (path != null) {
            if (path.endsWith(".png")) {
                backgroundImage.setVisibility(View.VISIBLE);
                pdfView.setVisibility(View.GONE);
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                backgroundImage.setImageBitmap(bitmap);
            } else if (path.endsWith(".pdf")) {
                backgroundImage.setVisibility(View.GONE);
                pdfView.setVisibility(View.VISIBLE);
                // Swipe and double-tap are off, so the student cannot move away from the page the
                // teacher sent.
                pdfView.fromFile(new File(path)).defaultPage(1).enableDoubletap(false).enableSwipe(false).load();
            }
        } else {
            // A null path comes from an insert with an empty URL and blanks the page to white.
            backgroundImage.setVisibility(View.VISIBLE);
            pdfView.setVisibility(View.GONE);
            backgroundImage.setImageResource(R.color.white);
        }
    }

    // 添加笔迹
    public void appendTrace(String data) {
        // Needs currentPage to point at an existing buffer, so an insert must come first. The new
        // item is newline-separated so replayTrace can split it back out.
        StringBuilder pageTrace = traceBuffers.get(currentPage);
        pageTrace.append("\n");
        pageTrace.append(data);
        traceBuffers.set(currentPage, pageTrace);
    }

    /**
     * Rejects indexes outside the existing buffers and only logs them, so currentPage never points
     * past the list.
     */
    private void setCurrentPage(int page) {
        if (page < 0 || page >= traceBuffers.size()) {
            Log.e("ChatSpeciActivity", "setCurrentPage page out of range: " + page);
            return;
        }
        currentPage = page;
    }

    // 笔迹集合
    LinkedList<StringBuilder> traceBuffers = new LinkedList<>();
    /**
     * Kept parallel to traceBuffers: addTraceBuffer puts each page's URL at the same index as its
     * trace.
     */
    LinkedList<String> pageUrls = new LinkedList<>();
    /**
     * Read only by downloadCurrentPage, and separate from currentPage.
     */
    int pageIndex = 0;

    /**
     * Inserts the new page right after the current one and makes it current. With pages [A,B] and
     * currentPage 0, a new page C gives [A,C,B] with currentPage 1.
     */
    private void addTraceBuffer(String data) {
        // The pre-increment takes -1 to 0 for the first page, so the first insert lands at index
        // 0.
        traceBuffers.add(++currentPage, new StringBuilder(data));
        addPageUrl(currentPage, data);
    }

    /**
     * Reads the item's URL field. A missing field is printed and no URL is added, which leaves
     * pageUrls shorter than traceBuffers from then on.
     */
    private void addPageUrl(int index, String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            String pageUrl = jsonObject.getString("");
            pageUrls.add(index, pageUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Public Pictures directory, used as the folder for saveBitmapToFile's temporary JPEGs.
     */
    File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

    /**
     * Always starts with "JPEG_", which satisfies File.createTempFile's need for a prefix of at
     * least three characters.
     */
    public static String createImageFileName() {
        String timeStamp = new SimpleDateFormat("").format(new Date());
        return "JPEG_" + timeStamp + "_";
    }

    /**
     * -1 means no page yet. addTraceBuffer, setCurrentPage and the snapshot reset are the only
     * writers.
     */
    private int currentPage = -1;

    /**
     * Writes the bitmap as a JPEG at quality 100 into a uniquely named temp file in the Pictures
     * folder. It returns null if the file could not be created, and otherwise the file even when
     * the write fails.
     */
    public File saveBitmapToFile(Bitmap bitmap) {
        File temp = null;
        try {
            temp = File.createTempFile(createImageFileName(), ".jpg", picturesDir);
            FileOutputStream out = new FileOutputStream(temp);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return temp;
    }

    /**
     * The 0-9 level indexes the ten volume icons. The tracked uid (last digit 1) drives
     * voiceNumImage, and any other uid, including the local 0, drives stuVoiceImage.
     */
    private void updateVolume(Message msg) {
        int volume = msg.getData().getInt("volume");
        int uid = msg.getData().getInt("uid");

        if (uid % 10 == 1) {
            voiceNumImage.setImageDrawable(volumeDrawables[volume]);
        } else {
            stuVoiceImage.setImageDrawable(volumeDrawables[volume]);
        }
    }

    /**
     * Handles the server removing the student's speaking turn: the canvas parameters go back to 2,
     * the speaker panels hide, local audio is muted and the voice button works again.
     */
    private void resetSpeakerState() {
        int canvasWidth = (int) (screenWidth * 0.8);
        PaletteView.setCanvasParams(canvasWidth, screenHeight, videoWidth, videoHeight, 2);
        speakerLayout.setVisibility(View.GONE);
        speakerContextLayout.setVisibility(View.GONE);
        if (rtcEngine != null) {
            rtcEngine.muteLocalAudioStream(true);
        }
        voiceButton.setText("");
        voiceButton.setClickable(true);


    }

    /**
     * The head image path points at the file already downloaded by handleSpeakingNick, so decoding
     * it here does not wait on the network.
     */
    private void showSpeakerInfo(Message msg) {
        Boolean canSpeak = msg.getData().getBoolean("canSpeak");
        String headPath = msg.getData().getString("path");
        String nick = msg.getData().getString("nick");
        if (canSpeak) {
            Bitmap bitmap = BitmapFactory.decodeFile(headPath);
            headImage.setImageBitmap(bitmap);

            speakerLayout.setVisibility(View.VISIBLE);
            speakerContextLayout.setVisibility(View.VISIBLE);
            stuNickText.setText(nick);
        } else {
            speakerLayout.setVisibility(View.GONE);
            speakerContextLayout.setVisibility(View.GONE);
        }
    }

    /**
     * A granted turn unmutes the local audio and locks the voice button until resetSpeakerState.
     * The canvas parameters switch to 1, which resetSpeakerState later sets back to 2.
     */
    private void updateCanSpeak(Message msg) {
        Boolean canSpeak = msg.getData().getBoolean("canSpeak");
        if (canSpeak) {
            rtcEngine.muteLocalAudioStream(false);
            voiceButton.setText("");
            voiceButton.setClickable(false);
            speakerLayout.setVisibility(View.VISIBLE);
            speakerContextLayout.setVisibility(View.VISIBLE);
            int canvasWidth = (int) (screenWidth * 0.8);
            PaletteView.setCanvasParams(canvasWidth, screenHeight, videoWidth, videoHeight, 1);
        } else {
            speakerLayout.setVisibility(View.GONE);
            speakerContextLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Unpacks a message 15 from either a live chatText or the history snapshot and passes it to
     * addComment.
     */
    private void handleChatMessage(Message msg) {
        String nick = msg.getData().getString("nick");
        String message = msg.getData().getString("message");
        String stuId = msg.getData().getString("studentId");
        String teaId = msg.getData().getString("teacherId");

        addComment(nick, message, stuId, teaId);
    }

    /**
     * Serves both studentIn and studentOut. Only a studentOut for the current speaker carries
     * isShowSpeaker true.
     */
    private void updateStudentCount(Message msg) {
        int stuNum = msg.getData().getInt("stunum");
        Boolean isShowSpeaker = msg.getData().getBoolean("isShowSpeaker");

        if (isShowSpeaker) {
            speakerLayout.setVisibility(View.GONE);
            speakerContextLayout.setVisibility(View.GONE);
        }
        studentNumText.setText("" + stuNum + "");
    }

    /**
     * Shows the count from maiListCount in voiceStateText.
     */
    private void updateMaiCount(Message msg) {
        int maiNum = msg.getData().getInt("mainum");
        voiceStateText.setText("" + maiNum + "");
    }

    /**
     * The loading overlay shown here stays until a trace update or replay posts code 7.
     */
    private void showLoadingAndTimer() {
        whiteboardLoading.setVisibility(View.VISIBLE);
        loadingText.setVisibility(View.VISIBLE);
        startChronometer();
    }

    /**
     * Re-applies the student's own mute choice for the teacher video each time the teacher
     * appears, then shows loading if the class runs or the waiting image if it has not started.
     */
    private void updateTeacherVideo() {
        closeTeacherButton.setClickable(true);
        closeTeacherButton.setBackground(remoteVideoMuted ? getResources().getDrawable(R.mipmap.teacher_video_close_speci) : getResources().getDrawable(R.mipmap.teacher_video_open_speci));
        videoGoneImage.setVisibility(remoteVideoMuted ? View.VISIBLE : View.GONE);
        videoGoneImage.setImageResource(R.mipmap.close_teacher_video);
        if (rtcEngine != null) {
            rtcEngine.muteRemoteVideoStream(remoteUid, remoteVideoMuted);
        }

        // With the class running, the loading overlay stays until the replay posts code 7.
        if (classStarted) {
            whiteboardLoading.setVisibility(View.VISIBLE);
            loadingText.setVisibility(View.VISIBLE);
            teacherLeaveImage.setVisibility(View.GONE);
        } else {
            teacherLeaveImage.setVisibility(View.VISIBLE);
            teacherLeaveImage.setBackground(getResources().getDrawable(R.mipmap.wait_for_teacher));
        }
    }

    /**
     * Teacher present but class not started: only the wait image shows, and the video controls are
     * left alone.
     */
    private void showTeacherWaiting() {
        teacherLeaveImage.setVisibility(View.VISIBLE);
        teacherLeaveImage.setBackground(getResources().getDrawable(R.mipmap.wait_for_teacher));
    }

    /**
     * Teacher absent mid-class: the video area shows the leave image and the teacher-video button
     * is disabled until updateTeacherVideo turns it back on.
     */
    private void showTeacherLeft() {
        videoGoneImage.setVisibility(View.VISIBLE);
        videoGoneImage.setImageResource(R.mipmap.teacher_leave_spec);
        closeTeacherButton.setBackground(getResources().getDrawable(R.mipmap.teacher_video_close_speci));
        closeTeacherButton.setClickable(false);
    }

    /**
     * Same as the teacher-left state, plus the not-entered image over the board.
     */
    private void showTeacherNotEnter() {
        videoGoneImage.setVisibility(View.VISIBLE);
        videoGoneImage.setImageResource(R.mipmap.teacher_leave_spec);
        closeTeacherButton.setBackground(getResources().getDrawable(R.mipmap.teacher_video_close_speci));
        closeTeacherButton.setClickable(false);
        teacherLeaveImage.setVisibility(View.VISIBLE);
        teacherLeaveImage.setBackground(getResources().getDrawable(R.mipmap.teacher_not_enter));
    }

    /**
     * Ends a loading phase started by code 12 or 11 and redraws the palette with any strokes
     * queued before it.
     */
    private void hideLoadingAndRefresh() {
        //刷新图片
        whiteboardLoading.setVisibility(View.GONE);
        loadingText.setVisibility(View.GONE);
        paletteView.invalidate();
    }

    /**
     * needClear is true for live inserts and false for replays, so only a new page wipes existing
     * strokes.
     */
    private void showPageFromMessage(Message msg) {
        if (!msg.getData().getBoolean("updata")) {
            showPage(msg.getData().getString("path"));
        } else {
            paletteView.clear();
            showPage(msg.getData().getString("path"));
        }

    }

    /**
     * Unpacks one point from handleDrawPath and hands it to the palette, which uses the index and
     * path length to start, continue or finish the stroke.
     */
    private void drawPoint(Message msg) {
        float x = msg.getData().getFloat("");
        float y = msg.getData().getFloat("");
        int index = msg.getData().getInt("");
        int pathLength = msg.getData().getInt("");
        String drawColor = msg.getData().getString("color");

        paletteView.replayPoint(x, y, index, pathLength, drawColor);

    }

    /**
     * Runs only once both audio and camera permissions are granted, from checkPermissions or
     * onRequestPermissionsResult.
     */
    private void startRtc() {
        // Step 1, create a RtcEngine instance
        createRtcEngine();
        // Step 2, enable the video module.
        enableVideo();
        // Step 3, setup local video renderer
        setupLocalVideo();
        // Step 4, join channel
        joinChannel();
    }

    /**
     * Failure to create the engine ends the app with a RuntimeException, because every later RTC
     * call dereferences rtcEngine.
     */
    private void createRtcEngine() {
        try {
            rtcEngine = RtcEngine.create(getBaseContext(), getString(R.string.private_app_id), rtcEventHandler);
        } catch (Exception e) {
            Log.e(CLASS_NAME, Log.getStackTraceString(e));

            // The stack trace is kept in the message so the crash report shows the SDK's own
            // failure.
            throw new RuntimeException("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e));
        }
    }

    /**
     * The profile arguments are passed as given; video must be enabled before local and remote
     * canvases are set up.
     */
    private void enableVideo() {
        rtcEngine.enableVideo();
        rtcEngine.setVideoProfile(30, false);
    }

    /**
     * The local camera stream is muted so the student's video is never published. A local canvas
     * is still set, with uid 0 for the local user.
     */
    private void setupLocalVideo() {
        rtcEngine.muteLocalVideoStream(true);
        SurfaceView surface = RtcEngine.CreateRendererView(getBaseContext());
        rtcEngine.setupLocalVideo(new VideoCanvas(surface, 3, 0));
    }

    // join channel
    private void joinChannel() {
        try {
            // A null uid becomes "0". A non-numeric one makes Integer.valueOf throw, which is
            // logged, and the channel is then not joined.
            if (agoraUid == null) {
                agoraUid = "0";
            }

            // Volume reports every 1000 ms, which feed onAudioVolumeIndication and the volume
            // icons.
            rtcEngine.enableAudioVolumeIndication(1000, 3, false);
            // The student joins muted. Audio only opens through updateCanSpeak or toggleMic.
            rtcEngine.muteLocalAudioStream(true);
            rtcEngine.setParameters("{\"che.audio.live_for_comm\":true}");
            // The token, channel name and uid all come from the teacherdata extra.
            rtcEngine.joinChannel(channelKey, channelName, "", Integer.valueOf(agoraUid));
        } catch (NumberFormatException e) {
            Log.e("ChatSpeciActivity", "joinChannel uid为空");
        }
    }

    /**
     * Makes sure the stream is not muted, then replaces whatever the container held, such as the
     * closed-video image, with a fresh surface bound to this uid.
     */
    private void setupRemoteVideo(int uid) {
        rtcEngine.muteRemoteVideoStream(uid, false);

        // Removing old views first keeps getChildAt(0) in setRemoteVideoMuted pointing at the
        // current surface.
        localVideoContainer.removeAllViews();
        SurfaceView surfaceView = RtcEngine.CreateRendererView(getBaseContext());
        // Media-overlay Z order puts this SurfaceView above other surfaces in the window, such as
        // the PDF page.
        surfaceView.setZOrderMediaOverlay(true);
        localVideoContainer.addView(surfaceView);

        rtcEngine.setupRemoteVideo(new VideoCanvas(surfaceView, 3, uid));
    }

    /**
     * Runs on every explicit exit and again from onDestroy. All steps share one try, so an
     * exception at any step is logged and the remaining steps are skipped.
     */
    private void releaseResources() {
        try {
            // Set first so any reconnect call triggered by the close does nothing.
            connectionClosing = true;
            socketClient.close();
            if (pingTask != null) {
                pingTask.cancel();
                pingTask = null;
            }

            if (pingTimer != null) {
                pingTimer.purge();
                pingTimer.cancel();
                pingTimer = null;
            }
            if (rtcEngine != null) {
                rtcEngine.leaveChannel();
            }
            // Destroys the engine singleton after leaving the channel. Later calls on rtcEngine,
            // which is not nulled here, use a destroyed engine.
            RtcEngine.destroy();

            if (headsetReceiver != null) {
                unregisterReceiver(headsetReceiver);
            }

            ConnectionStateNotifier.getInstance().removeListener(this);
        } catch (Exception e) {
            Log.e("ChatSpeciActivity", "leaveChannel:" + e.getMessage());
        }
    }

    /**
     * Returns true only when the permission is already held. Otherwise it raises a request and
     * returns false, and the answer arrives in onRequestPermissionsResult with grantCode.
     */
    public boolean checkAndRequestPermission(String permission, int grantCode) {
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, grantCode);
            return false;
        }
        return true;
    }

    /**
     * Continues the chain from checkPermissions: audio granted leads to checking the camera, and
     * camera granted starts RTC. A denial or an empty result array exits the screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case AUDIO_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    boolean cameraAllowed =
                            checkAndRequestPermission(Manifest.permission.CAMERA, CAMERA_PERMISSION_REQUEST);
                    if (cameraAllowed) {
                        startRtc();
                    }
                } else {
                    exitActivity();
                }
                break;
            case CAMERA_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRtc();
                } else {
                    exitActivity();
                }
                break;
        }
    }

    /**
     * Posted to the UI thread so socket and timer threads can call it.
     */
    public final void showToast(final String text) {
        runOnUiThread(() -> Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show());
    }

    /**
     * Ids without a case, such as the video area and the close-chat view, reach the default branch
     * and do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.my_voice_button:
                toggleWantMai();
                break;
            case R.id.my_back_button:
                exitChat();
                break;
            case R.id.recover_button:
                toggleSpeakerContext();
                break;
            case R.id.mai_view:
                toggleMic();
                break;
            case R.id.close_teacher_video:
                toggleTeacherVideo();
                break;
            case R.id.jian_pan:
                showCommentInput();
                break;
            case R.id.comment_send:
                hideCommentInput(v);
                break;
            case R.id.more_message:
                scrollToLatest();
                break;
            default:
                break;
        }
    }

    /**
     * Posted so the selection applies after the list has laid out its latest rows.
     */
    private void scrollToLatest() {
        moreMessageButton.setVisibility(View.GONE);
        commentList.post(() -> commentList.setSelection(commentAdapter.getCount()));
    }

    /**
     * Makes the input focusable, focuses it and toggles the soft keyboard. toggleSoftInput hides
     * the keyboard if it is already showing.
     */
    private void showCommentInput() {
        commentLayout.setVisibility(View.VISIBLE);
        commentInput.setFocusable(true);
        commentInput.setFocusableInTouchMode(true);
        commentInput.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) getApplicationContext().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * The visibility and icon come from the flag's old value before it flips. Starting from true,
     * the first tap sets the panel GONE with the close icon and leaves the flag false.
     */
    private void toggleSpeakerContext() {
        recoverButton.setBackground(!speakerContextHidden ? getResources().getDrawable(R.mipmap.recover_button) : getResources().getDrawable(R.mipmap.recover_close));
        speakerContextLayout.setVisibility(speakerContextHidden ? View.GONE : View.VISIBLE);
        speakerContextHidden = !speakerContextHidden;
    }

    /**
     * Starting muted, the first tap unmutes the local audio, shows the open icon and leaves
     * micMuted false, and the next tap reverses this.
     */
    private void toggleMic() {
        maiButton.setBackground(!micMuted ? getResources().getDrawable(R.mipmap.mai_close) : getResources().getDrawable(R.mipmap.mai_open));
        rtcEngine.muteLocalAudioStream(!micMuted);
        micMuted = !micMuted;
    }

    /**
     * Uses the state before the flip: when currently shown, the tap mutes the remoteUid stream,
     * shows the closed overlay and sets remoteVideoMuted true.
     */
    private void toggleTeacherVideo() {
        closeTeacherButton.setBackground(!remoteVideoMuted ? getResources().getDrawable(R.mipmap.teacher_video_close_speci) : getResources().getDrawable(R.mipmap.teacher_video_open_speci));
        videoGoneImage.setVisibility(remoteVideoMuted ? View.GONE : View.VISIBLE);
        rtcEngine.muteRemoteVideoStream(remoteUid, !remoteVideoMuted);
        remoteVideoMuted = !remoteVideoMuted;
    }

    /**
     * Hides the keyboard and input row, then sends the text, so an empty input still closes the
     * row before the empty-comment toast.
     */
    private void hideCommentInput(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        commentLayout.setVisibility(View.GONE);
        sendComment();
    }

    // 请求连麦
    private void toggleWantMai() {
        // The label depends on the old wantMai value. The flag flips before the message is built,
        // so the message carries the new value.
        voiceButton.setText(!wantMai ? "" : "");
        wantMai = !wantMai;

        // Withdrawing the request also mutes the local audio, in case a speaking turn had opened
        // it.
        if (!wantMai) {
            rtcEngine.muteLocalAudioStream(true);
        }

        // Sends {"method":"WantMai","params":{"want":true|false}}, built by concatenation with the
        // boolean's text.
        String wantMaiMessage = "{\"method\" : \"WantMai\"," +
                "\"params\" : {\"want\" : " + wantMai + "}" +
                "}";

        sendSocketMessage(wantMaiMessage);
    }

    /**
     * The back button's path: release first, then finish, and onDestroy releases again.
     */
    private void exitChat() {
        releaseResources();
        finish();
    }

    /**
     * JSONObject.quote escapes quotes, backslashes and control characters, so any typed text stays
     * a valid JSON string inside the ChatText command.
     */
    public void sendComment() {
        if (!(TextUtils.isEmpty(commentInput.getText().toString()))) {
            String chatMessage = " {\"method\" : \"ChatText\"," +
                    "\"params\" : {\"message\" :" +
                    JSONObject.quote(commentInput.getText().toString()) + "} }";
            sendCommentText(chatMessage, commentInput);
        } else {
            Toast.makeText(getApplicationContext(), "评论不能为空！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * When the socket is closed it asks the client to reconnect and drops the message instead of
     * queueing it. Any exception, including one from a client not yet assigned, is logged and not
     * thrown.
     */
    final void sendSocketMessage(String msg) {
        try {
            if (!socketClient.isOpen()) {
                showToast("正在连接服务器....");
                socketClient.reconnect();
            } else {
                socketClient.send(msg);
            }

        } catch (Exception e) {
            Log.e("ChatSpeciActivity", "sendMsg error:" + e.getMessage());
        }
    }

    // 发送聊天消息，发送成功后清空输入框
    private void sendCommentText(String msg, EditText inputView) {
        // Same flow as sendSocketMessage, except the input is cleared only after a send, so the
        // text is kept when the socket was closed.
        try {
            if (!socketClient.isOpen()) {
                showToast("正在连接服务器....");
                socketClient.reconnect();
            } else {
                socketClient.send(msg);
                inputView.setText("");
            }

        } catch (Exception e) {
            Log.e("ChatSpeciActivity", "sendMsg error:" + e.getMessage());
        }
    }

    /**
     * Works on raw screen coordinates. A touch-down below the open comment row closes it;
     * otherwise a touch-down inside the video area toggles the top and bottom bars, and every
     * touch-up restarts the 3-second auto-hide.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();

        // This path returns early, so closing the comment row neither toggles the bars nor
        // restarts the countdown.
        if (commentLayout.getVisibility() == View.VISIBLE) {
            if (y > commentLayout.getBottom() && event.getAction() == MotionEvent.ACTION_DOWN) {
                InputMethodManager inputManager = (InputMethodManager) getApplicationContext().
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(commentLayout.getWindowToken(), 0);
                commentLayout.setVisibility(View.GONE);
                return super.dispatchTouchEvent(event);
            }
        }

        // While the speaker panel shows, touches within 25 dp above its bottom do not toggle the
        // bars, so taps on the panel are left to it.
        if (speakerLayout.getVisibility() == View.VISIBLE) {
            float speakerBottom = speakerLayout.getBottom();
            float hitBottom = speakerBottom - DimenUtils.dp2px(25);

            // The area is left of the video box's measured width and between 50 dp from the top
            // and 50 dp from the bottom. If dp2px(50) gives 150 on a 1080-pixel-high screen, y
            // must be between 150 and 930.
            if (x < chatVideoLayout.getMeasuredWidth() && y < hitBottom && y > DimenUtils.dp2px(50) && y < screenHeight - DimenUtils.dp2px(50)) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    bottomVideoLayout.setVisibility(bottomVideoLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    topVideoLayout.setVisibility(topVideoLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    if (hideControlsTimer != null) {
                        hideControlsTimer.cancel();
                    }
                }
            }
        } else {
            if (x < chatVideoLayout.getMeasuredWidth() && y > DimenUtils.dp2px(50) && y < screenHeight - DimenUtils.dp2px(50)) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    bottomVideoLayout.setVisibility(bottomVideoLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    topVideoLayout.setVisibility(topVideoLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    if (hideControlsTimer != null) {
                        hideControlsTimer.cancel();
                    }
                }
            }
        }

        // Every lift restarts the countdown, so the bars hide 3 s after the last touch, whichever
        // branch ran above.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            startControlsTimer();
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * The timer runs 3000 ms with 1000 ms ticks and only acts in onFinish, where both bars are
     * hidden.
     */
    public void startControlsTimer() {
        if (hideControlsTimer == null) {
            hideControlsTimer = new CountDownTimer(3000, 1000) {

                public void onTick(long millisUntilFinished) {

                }

                public void onFinish() {
                    bottomVideoLayout.setVisibility(View.GONE);
                    topVideoLayout.setVisibility(View.GONE);
                }

            }.start();
        } else {
            // Calling start again on the existing timer begins a new 3-second countdown.
            hideControlsTimer.start();
        }
    }


    /**
     * Back releases everything, finishes and calls System.exit(0), which ends the whole process.
     * Every other key returns false without reaching the activity's default key handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            releaseResources();
            finish();
            System.exit(0);
        }
        return false;
    }

    /**
     * Swaps the video container's contents for a fixed 131x98.5 dp closed-video image, removing
     * any video surface.
     */
    private void showRemoteCloseImage() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DimenUtils.dp2pxInt(131), DimenUtils.dp2pxInt(98.5f));
        remoteCloseImage.setLayoutParams(params);
        remoteCloseImage.setImageResource(R.mipmap.remote_video_close);
        localVideoContainer.removeAllViews();
        localVideoContainer.addView(remoteCloseImage);
    }

    /**
     * Umeng's MobclickAgent needs onResume and onPause in pairs to time each session of this
     * screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    // 把0-255的音量换算成0-9的音量等级
    public void sendVolumeMessage(int uid, int volume) {
        // Scales the 0-255 engine volume to 0-9 and truncates it: 128 gives 9*0.502=4.52, so level
        // 4, and 255 gives 9. Values above 255 would go past the last icon.
        float share = volume / 255f;
        float level = 9 * share;
        Bundle bundle = new Bundle();
        bundle.putInt("uid", uid);
        // The level is posted as message 22 because the RTC callback thread cannot touch the
        // icons.
        bundle.putInt("volume", (int) level);

        Message msg = new Message();
        msg.what = 22;
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Counts non-overlapping matches by moving past each hit. "aaaa" with "aa" gives 2, not 3.
     */
    public static int countOccurrences(String str, String subStr) {
        int count = 0;
        int lastIndex = 0;

        while ((lastIndex = str.indexOf(subStr, lastIndex)) != -1) {
            count++;
            // Moving by the match length makes the matches non-overlapping.
            lastIndex += subStr.length();
        }
        return count;
    }

    // show or hide remote video view
    private void setRemoteVideoMuted(boolean muted) {
        // Hides or shows whatever sits first in the container without removing it, so
        // setupRemoteVideo or an unmute can bring it back.
        View view = localVideoContainer.getChildAt(0);
        if (view != null) {
            view.setVisibility(muted ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Called by ConnectionStateNotifier. When isReceiverConnected is true the speakerphone is
     * turned off, and otherwise it is turned on, once the engine exists.
     */
    @Override
    public void onConnectionChanged(boolean isReceiverConnected, Object... extras) {
        if (rtcEngine != null) {
            rtcEngine.setEnableSpeakerphone(!isReceiverConnected);
        }
    }
    /**
     * Also runs after finish from every exit path, so teardown happens even when the screen ends
     * through exitActivity.
     */
    @Override
    protected void onDestroy() {
        // Posted before teardown so EventBus subscribers learn the classroom has closed even if
        // releaseResources fails partway.
        EventBus.getDefault().post(new ClassroomExitEvent());
        releaseResources();
        super.onDestroy();
    }
}
