/*
 * Runs a student's live-class screen that combines a teacher's video and audio stream, a replayed
 * whiteboard, and a text chat. Course details arrive as JSON in the launching intent, and a
 * WebSocket to the course server then feeds whiteboard traces, class-state changes, chat and
 * microphone control. Socket callbacks and RTC callbacks run off the main thread, so most of them
 * post numbered messages to mHandler, which is the only place that updates these views. Whiteboard
 * pages are kept as newline-joined JSON records in list, with each page's background URL at the
 * same index in coursewarelist, and currentPage marks the page being edited. A heartbeat timer and
 * a bounded reconnect counter keep the socket alive, and leaveChannel tears everything down.
 */
package com.syrivik.student.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.github.barteksc.pdfviewer.PDFView;
import com.umeng.analytics.MobclickAgent;
import com.syrivik.student.R;
import com.syrivik.student.model.card.CommentCard;
import com.syrivik.student.ShengWang.HeadsetBroadcastReceiver;
import com.syrivik.student.ShengWang.ConnectionListener;
import com.syrivik.student.ShengWang.ConnectionStateNotifier;
import com.syrivik.student.utils.AdapterComment;
import com.syrivik.student.utils.DimenUtils;
import com.syrivik.student.utils.DownloadUtils;
import com.syrivik.student.utils.IntToTimeUtils;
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
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * Serves as its own click listener and as a headset-connection listener, which onCreate registers
 * with ConnectionStateNotifier and leaveChannel removes.
 */
public class ChatSpeciActivity extends AppCompatActivity implements View.OnClickListener,ConnectionListener{
    private static final String LOG_TAG = ChatSpeciActivity.class.getSimpleName();
    /**
     * Two separate request codes let onRequestPermissionsResult tell the microphone answer from
     * the camera answer, so camera is requested only after audio is granted.
     */
    private static final int PERMISSION_REQ_ID_RECORD_AUDIO = 22;
    private static final int PERMISSION_REQ_ID_CAMERA = PERMISSION_REQ_ID_RECORD_AUDIO + 1;
    private static final String TGA = "ChatSpeciActivity";
    /**
     * Delay in milliseconds before startAD hides the top and bottom bars after the finger lifts.
     */
    private static final long advertisingTime = 3000;
    private TextView myVoice,myjianpan,myMaiStatus,myStuNum,myCouresTitle,myTeacherName,myTalkingView,myNickView;
    private ImageView myBackGround, myRecoverBt,myCloseTeaVideo,myVoiceNum,noTeacherVideo,myVideoGone,
            myVoiceBt,myMoreMsg,myCloseChat,myStuVoice,myTeacherLeave;
    private CircleImageView myHeadView;
    private GifImageView myWhiteBoardLoading;
    private TextView myLoadingText;
    private ImageButton myBackBt;
    private RelativeLayout myTopView,myBottomView,mySpeakerView,mySpeakerContext,chat_view,myChatRoom,rl_comment;
    private FrameLayout container;
    private RtcEngine mRtcEngine;
    private String channelName, channelKey, courseId, secret, ip, uid, courseName,teacherNick;
    private int courseDuration;
    /**
     * Target folder for saveMyBitmap's temp JPEGs, resolved when the activity instance is
     * constructed.
     */
    File storageDir = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES);
    //课程信息
    private PaletteView mPaletteView;
    private PDFView pdfView;
    //白板部分
    public CountDownTimer countDownTimer;
    private int chatCount;

    private boolean isClassBegin;

    /**
     * Ten microphone-level icons, indexed 0 to 9 by the volume level that volumeState computes.
     */
    private Drawable[] micImages;
    /**
     * True while the student has hidden the teacher's video; the close_teacher_video click and
     * handler message 11 both read it when muting the remote stream.
     */
    private Boolean isVideoGone=false;
    //上麦用到的声明
    private Boolean isVoiceOpen = true;
    /**
     * True while a request to speak is pending; the my_voice_button click toggles it and sends its
     * new value in WantMai.
     */
    private boolean isVoice;
    /**
     * Size and position for the whiteboard area, computed in setLayoutParams and applied to
     * chat_view in onCreate.
     */
    private RelativeLayout.LayoutParams layoutParams;
    //直播聊天部分个
    private ListView comment_list;
    private AdapterComment adapterComment;
    private List<CommentCard> commentdata = new ArrayList<>();
    private View view_more;
    /**
     * Number of chat records found in the initial trace; sendChatMsg treats messages up to this
     * count as replayed history.
     */
    private int chattotal;
    private int screenWidth, screenHeight;
    private Chronometer chronometer;
    /**
     * Whiteboard pixel size from setLayoutParams, handed to PaletteView.setCanvasParams.
     */
    private int testHeight,testWidth;
    //动态设置视图和宽高需要的数据
    WebSocketClient mStuSocketClient;
    /**
     * While true, reConnectAgain returns at once; it guards against overlapping reconnects and is
     * set by leaveChannel so a deliberate close does not trigger a new connection.
     */
    private Boolean lockReconnect = false;
    private Timer timer = new Timer();
    //websocket连接
    private String myId;
    /**
     * myteacherid comes from onUserJoined and is used to mute or unmute the teacher's remote
     * video; speakerNowId is the student currently shown as speaker, compared in typeIsStudentOut.
     */
    private int myteacherid,speakerNowId;
    /**
     * Seconds the class had already run when the student joined, taken from deltaSecond and used
     * by updatatime.
     */
    private long chattime;
    private Boolean isRecoverShow =true;
    /**
     * Reconnect attempts left; onOpen restores it to 3 and reConnectAgain shows the exit dialog
     * once it drops below zero.
     */
    int reconnectMax = 3;
    /**
     * Checked by writeFileException to choose between retrying a courseware download and resetting
     * the counter.
     */
    private int redownloadMax=3;
    /**
     * Heartbeat ticks allowed without any incoming message; every received message restores it to
     * 3.
     */
    int stopBeatMax = 3;
    /**
     * Index into coursewarelist of the file downloadAllThread is currently fetching; it is shared
     * across the recursive calls.
     */
    int downloadIndex = 0;
    //webscoket重连
    private EditText myTestStu;
    private Button mySendBt;
    private HeadsetBroadcastReceiver mHeadsetListener = new HeadsetBroadcastReceiver();
    /**
     * One StringBuilder per whiteboard page holding that page's JSON records joined by newlines,
     * in the order they were received.
     */
    LinkedList<StringBuilder> list = new LinkedList<>();
    /**
     * Background URL for each page at the same index as list; insertData keeps the two lists
     * aligned.
     */
    LinkedList<String> coursewarelist = new LinkedList<>();
    /**
     * -1 means no page has been inserted yet; insertData, updatapage and updateStu all move or use
     * this index.
     */
    private int currentPage = -1;
    private TimerTask task;

    @Override
    protected void onCreate(Bundle save) {
        // The order matters: initData parses the intent and measures the screen before initView
        // sets the title texts and setLayoutParams sizes the board; canvas params need
        // testWidth/testHeight; the socket starts only after views and handler targets exist.
        super.onCreate(save);
        initFile();
        mkNoMediaFile();
        initData();
        setContentView(R.layout.chat_speci_activity);
        registerReceiver(mHeadsetListener, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        ConnectionStateNotifier.getInstance().addListener(this);
        initView();
        setLayoutParams();
        chat_view.setLayoutParams(layoutParams);
        DragLayout.setScreenSize(screenWidth,screenHeight);
        PaletteView.setCanvasParams((int)(screenWidth*0.8),screenHeight,testWidth,testHeight,2);
        applyPermission();
        // Displays elapsed time, a slash, then the course length; courseDuration is in seconds and
        // is converted to milliseconds for stringForTime.
        chronometer.setFormat("%s/" + IntToTimeUtils.stringForTime(courseDuration*1000));
        initStuJson();
        setViewListener();
        hideNavButton();
    }
    /**
     * Storage denial finishes the activity at once; audio and camera are chained, since the
     * short-circuit && asks for camera only when audio is already granted, and
     * onRequestPermissionsResult continues the chain otherwise.
     */
    private void applyPermission() {
        // 获取存储权限
        int  permission = ActivityCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permission != PackageManager.PERMISSION_GRANTED) {
            noPermission();
        }
        String[] PERMISSIONS_STORAGE = {
                "android.permission.CAMERA",
                "android.permission.RECORD_AUDIO"
        };
        if (checkSelfPermission(PERMISSIONS_STORAGE[1], PERMISSION_REQ_ID_RECORD_AUDIO) && checkSelfPermission(PERMISSIONS_STORAGE[0], PERMISSION_REQ_ID_CAMERA)) {
            initAgoraEngineAndJoinChannel();
        }
    }
    /**
     * Fits a 16:9 board into 80% of the screen width or the full height, whichever is smaller.
     * Example 2560x1080: 2048/16=128 > 1080/9=120, so the board is 1920x1080. Example 1920x1080:
     * 1536/16=96 is not greater than 120, so it is 1536x864.
     */
    private void setLayoutParams() {
        //设置白板大小和位置
        if ((screenWidth*0.8)/16>screenHeight/9){
            testHeight = screenHeight;
            testWidth=(screenHeight/9)*16;
            layoutParams = new RelativeLayout.LayoutParams((screenHeight/9)*16,screenHeight);
        }else {
            testHeight = (int)(screenWidth*0.8/16*9);
            testWidth =(int)(screenWidth*0.8);
            layoutParams = new RelativeLayout.LayoutParams((int)(screenWidth*0.8),(int)((screenWidth*0.8/16)*9));
        }
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
    }
    private void initView() {
        myjianpan = findViewById(R.id.jian_pan);
        myBackBt = findViewById(R.id.my_back_button);
        myVoice = findViewById(R.id.my_voice_button);
        myTeacherLeave = findViewById(R.id.my_teacher_leave);
        myTopView = findViewById(R.id.top_video_view);
        myBottomView = findViewById(R.id.bottom_video_view);
        // Created in code rather than found in the layout; addNoTeacherVideo places it in the
        // video container when needed.
        noTeacherVideo = new ImageView(this);
        myWhiteBoardLoading = findViewById(R.id.whiteboard_loading);
        myLoadingText = findViewById(R.id.loading_text);
        container = findViewById(R.id.local_video_view_container);
        myMaiStatus = findViewById(R.id.my_voice_state);
        myStuNum = findViewById(R.id.student_num);
        myCouresTitle = findViewById(R.id.coures_title);
        myRecoverBt = findViewById(R.id.recover_button);
        myTeacherName = findViewById(R.id.teacher_name);
        chat_view = findViewById(R.id.chat_video_view) ;
        myBackGround = findViewById(R.id.background);
        myChatRoom = findViewById(R.id.chat_room);
        mPaletteView = findViewById(R.id.palette);
        mPaletteView.setMode(PaletteView.DrawMode.DRAW);
        chronometer = findViewById(R.id.video_chat_time);
        myCloseTeaVideo = findViewById(R.id.close_teacher_video);
        myVideoGone = findViewById(R.id.video_gone);
        myVoiceBt = findViewById(R.id.mai_view);
        mySpeakerView = findViewById(R.id.speaker_view);
        mySpeakerContext = findViewById(R.id.speaker_context);
        myMoreMsg = findViewById(R.id.more_message);
        pdfView = findViewById(R.id.pdfview);
        comment_list = findViewById(R.id.comment_list);
        myTestStu = findViewById(R.id.comment_content);
        mySendBt = findViewById(R.id.comment_send);
        myCloseChat = findViewById(R.id.close_chat);
        myTalkingView = findViewById(R.id.talking_view);
        myHeadView = findViewById(R.id.head_view);
        myNickView = findViewById(R.id.stu_nick);
        myVoiceNum = findViewById(R.id.voice_num);
        myStuVoice = findViewById(R.id.stu_voice_num);
        rl_comment = findViewById(R.id.rl_comment);
        myCouresTitle.setText(courseName);
        myTeacherName.setText(teacherNick);
        adapterComment = new AdapterComment(getApplicationContext(),commentdata);
        comment_list.setAdapter(adapterComment);
        // A "more" header sits above the comments until the first chat message arrives, when
        // sendChatMsg removes it.
        view_more = getLayoutInflater().inflate(R.layout.view_more,null);
        comment_list.addHeaderView(view_more);
    }
    private void initData() {
        // The extra is a JSON string whose result object supplies channel, course, socket and
        // display fields; see setClassData.
        String data = getIntent().getStringExtra("teacherdata");
        setClassData(data);
        //相关参数
        micImages = new Drawable[] {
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

        // Real metrics include system bars, so the sizes match the immersive full-screen layout
        // set by hideNavButton.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }
    private void initFile(){
        // Cache folder for downloaded backgrounds, PDFs and avatars; every cache path in this
        // class is built under it.
        File file = new File("/mnt/sdcard/ClassroomApp/Lessons");
        if (!file.exists()){
            file.mkdirs();
        }
    }
    private void mkNoMediaFile() {
        // A .nomedia marker tells the Android media scanner to skip this folder, keeping cached
        // slides out of the gallery.
        File nomedia = new File("/mnt/sdcard/ClassroomApp/",  ".nomedia");
        if (!nomedia.exists()) {
            try {
                nomedia.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    private void setViewListener(){
        myBackBt.setOnClickListener(this);
        myVoice.setOnClickListener(this);
        myjianpan.setOnClickListener(this);
        myRecoverBt.setOnClickListener(this);
        chat_view.setOnClickListener(this);
        myCloseTeaVideo.setOnClickListener(this);
        myVoiceBt.setOnClickListener(this);
        myMoreMsg.setOnClickListener(this);
        mySendBt.setOnClickListener(this);
        myCloseChat.setOnClickListener(this);
        comment_list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Both branches detect reaching the top or the bottom of the chat list but take no
                // action yet.
                if(firstVisibleItem==0)
                {
                    View firstVisibleItemView = comment_list.getChildAt(0);
                    if(firstVisibleItemView!=null&&firstVisibleItemView.getTop()==0)
                    {

                        //说明滑动到顶部
                    }
                }
                else if (firstVisibleItem + visibleItemCount == totalItemCount)
                {
                    View lastVisibleItemView = comment_list.getChildAt(comment_list.getChildCount() - 1);
                    if (lastVisibleItemView != null && lastVisibleItemView.getBottom() == comment_list.getHeight())
                    {
                        //说明滑动到底部
                    }
                }
            }
        });
    }
    /**
     * Immersive flags hide the navigation bar and lay content out behind it, while LAYOUT_STABLE
     * keeps insets from changing as bars appear.
     */
    private void hideNavButton() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE;
            decorView.setSystemUiVisibility(uiOptions);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }
    private void noPermission() {
        showLongToast("请设置存储、音频、相机权限，否则无法正常上课哦！");
        finish();
    }
    /**
     * Copies the result fields into members; on a JSONException the remaining fields stay null or
     * 0, and later steps such as the socket URL and joinChannel depend on them.
     */
    private void setClassData(String data) {
        try {
            JSONObject json = new JSONObject(data);
            JSONObject result = json.getJSONObject("result");
            channelName = result.getString("channelName");
            channelKey = result.getString("channelKey");
            courseId = result.getString("courseId");
            secret = result.getString("secret");
            ip = result.getString("ip");
            uid = result.getString("uid");
            myId = result.getString("studentId");
            courseName = result.getString("courseName");
            teacherNick = result.getString("teacherNick");
            courseDuration = result.getInt("courseDuration");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * On a background thread, fetches the URL through DownloadUtils and then posts message 6
     * carrying the cache path writeFile would use: the MD5 of the URL plus .pdf or .png. isWho
     * travels as "updata"; when true the handler clears the palette before changing the
     * background.
     */
    public void getHttpBitmap(final String url, final boolean isWho)
    {
        new Thread(() -> {
            DownloadUtils.download(url);
            String dirName = "/mnt/sdcard/ClassroomApp/Lessons/";
            String  fileType=".pdf";
            if (!url.endsWith(".pdf")){
                fileType=".png";
            }
            String fileName = dirName+ MD5Utils.string2md5(url)+fileType;
            Message msgInsert = new Message();
            msgInsert.what = 6;
            Bundle bundle = new Bundle();
            bundle.putString("path",fileName);
            bundle.putBoolean("updata",isWho);
            msgInsert.setData(bundle);
            mHandler.sendMessage(msgInsert);
        }).start();
    }
    private void initStuJson() {
        // The server port and path are fixed; only the host comes from the class data.
        String url = "ws://" + ip + ":22777/course";
        // Built by plain concatenation, so the server receives courseId and secret exactly as
        // parsed from the intent.
        String studentInMessage = "{\"method\":\"StudentIn\",\"params\":{\"courseId\":\"" + courseId + "\",\"secret\":\"" + secret + "\"}}";

        new Thread(() -> {
            try {
                // Callbacks of this client run on the WebSocket library's thread, which is why
                // handlers below post to mHandler or runOnUiThread rather than touching views.
                mStuSocketClient = new WebSocketClient(new URI(url),new Draft_6455()) {
                    @Override
                    public void onOpen(ServerHandshake handshakedata) {
                        // A successful open restores the retry budget and starts the heartbeat
                        // before identifying the student with StudentIn.
                        reconnectMax = 3;
                        setTimer();
                        mStuSocketClient.send(studentInMessage);
                    }
                    //心跳检测
                    @Override
                    public void onMessage(String message) {
                        try {
                            // Any message counts as proof the link is alive, so sendHeartbeat
                            // sends a new Ping on its next tick instead of counting down.
                            isHeartBeat = true;
                            stopBeatMax = 3;
                            parseJSONWithJSONObject(message);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onClose(int code, String reason, boolean remote) {
                        //重连
                        reConnectAgain();
                        Log.d(TGA,"mStuSocketClient onclose");
                    }
                    @Override
                    public void onError(Exception ex) {
                        Log.d(TGA,"mStuSocketClient onerror"+ex);
                    }
                };
                mStuSocketClient.connect();
            } catch (URISyntaxException e) {
                e.printStackTrace();
                Log.d(TGA,"mStuSocketClient URISyntaxException "+e);
            }
        }).start();
    }

    /**
     * The heartbeat is stopped first so it cannot fire during the reconnect, and setTimer builds a
     * fresh timer on the next onOpen. With reconnectMax at 3 the decrements reach 2, 1 and 0 for
     * three delayed retries, and the fourth failure without an onOpen reaches -1 and shows the
     * exit dialog.
     */
    final void reConnectAgain() {
        if(task != null){
            task.cancel();
            task = null;
        }
        if(timer != null){
            timer.purge();
            timer.cancel();
            timer = null;
        }
        if (lockReconnect){
            return;
        }
        if (--reconnectMax < 0){
            lockReconnect = true;
            // Looper.prepare and loop give this background thread a message loop so the
            // AlertDialog can be built and shown from it.
            Looper.prepare();
            mStuSocketClient.close();
            showExitDialog("无法获取数据，请连接网络后重试哦");
            Looper.loop();
        }else {
            // Held while the two-second wait runs so further closes or heartbeat timeouts do not
            // stack more retries; it is cleared only after initStuJson has started the new client.
            lockReconnect = true;
            //延时两秒后重连
            new Thread(){
                @Override
                public void run() {
                    Looper.prepare();
                    try {
                        Thread.sleep(2000);
                        initStuJson();
                        lockReconnect = false;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Looper.loop();
                }
            }.start();
        }
    }

    /**
     * Reuses an existing timer and task if present and schedules the task to run immediately and
     * then every 3000 ms.
     */
    final void setTimer() {
        if (timer==null){
            timer = new Timer();
        }
        if (task == null){
            task = new TimerTask() {
                @Override
                public void run() {
                    try {
                        sendHeartbeat();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

        }
        timer.schedule(task, 0, 3000);
    }
    boolean isHeartBeat = true;
    /**
     * Sends a Ping only if something arrived since the last one, otherwise counts down. Trace:
     * Ping at 0 s with no reply, then stopBeatMax goes 2, 1, 0 at 3, 6 and 9 s, and reaches -1 at
     * 12 s, which calls reConnectAgain.
     */
    private void sendHeartbeat(){
        try {
            if (isHeartBeat){
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("method", "Ping");
                isHeartBeat = false;
                if (mStuSocketClient.isOpen())
                    mStuSocketClient.send(jsonObject.toString());
            }else {
                stopBeatMax -=1;
                if (stopBeatMax < 0){
                    reConnectAgain();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Not cancelable, so the only way out is the button, which ends the activity and tears down
     * RTC and the socket.
     */
    private void showExitDialog(final String message) {
        new AlertDialog.Builder(this).setTitle("提示").setMessage(message)
                .setPositiveButton("确定",(dialog, which) -> {
                    finish();
                    leaveChannel();
                }).setCancelable(false)
                .show();
    }
    /**
     * Routes each server message by its "type"; unknown types are ignored, and parsing errors
     * propagate to onMessage, which logs them.
     */
    final void parseJSONWithJSONObject(String message)throws JSONException {
        JSONObject jsonObject = new JSONObject(message);
        String type = jsonObject.getString("type");
        Log.d(TGA,"类型："+type);
        switch (type) {
            case "traceUpdate":
                //接收json
                typeIsTraceUpdate(jsonObject);
                break;
            case "traceInitStudent":
                //初始化json
                typeIsInitStudent(jsonObject);
                break;
            case "teacherIn":
                //老师进入课堂
                typeIsTeacherIn();
                break;
            case "teacherOut":
                //老师离开课堂
                typeIsTeacherOut();
                break;
            case "classBegin":
                //上课开始
                typeIsClassBegin();
                break;
            case "classOver":
                //上课结束
                runOnUiThread(() -> showExitDialog("本堂课已结束"));
                break;
            case "kickOffline":
                //踢下课
                runOnUiThread(() -> showExitDialog("您已被移出直播间"));
                break;
            case "remoteNoCapture":
                //老师关闭视频
                onRemoteUserVideoMuted(true);
                break;
            case "maiListCount":
                //麦上几人
                typeIsMailListCount(jsonObject);
                break;
            case "studentIn":
                //学生上线
                typeIsStudentIn(jsonObject);
                break;
            case "studentOut":
                //学生下线
                typeIsStudentOut(jsonObject);
                break;
            case "chatText":
                //学生发言
                typeIsChatText(jsonObject);
                break;
            case "setMaiStatus":
                //打开麦克风关闭麦克风
                typeIsSetMainStatus(jsonObject);
                break;
            case "speakingNick":
                //获取当前活动人的数据
                typeIsSpeakingNick(jsonObject);
                break;
            case "removeMic":
                //移除麦克风
                typeIsRemoveMic();
                break;
            default:
                break;
        }
    }

    private void typeIsRemoveMic() {
        Message removeMicmsg = new Message();
        removeMicmsg.what = 18;
        mHandler.sendMessage(removeMicmsg);
    }

    /**
     * The avatar download runs synchronously on the socket thread so the file exists before
     * message 17 asks the handler to decode it; the speaker's id is remembered for
     * typeIsStudentOut.
     */
    private void typeIsSpeakingNick(JSONObject json) throws JSONException {
        JSONObject jsonObject = json.getJSONObject("content");
        String stunNick = jsonObject.getString("nick");
        boolean nickCanSpeak = jsonObject.getBoolean("canSpeak");
        int nickId = jsonObject.getInt("id");
        speakerNowId = nickId;
        String url = jsonObject.getString("head");
        DownloadUtils.download(url);
        String dirName = "/mnt/sdcard/ClassroomApp/Lessons/";
        String  fileType=".pdf";
        if (!url.endsWith(".pdf")){
            fileType=".png";
        }
        String fileName = dirName+ MD5Utils.string2md5(url)+fileType;
        Bundle bundle = new Bundle();
        bundle.putString("path",fileName);
        bundle.putInt("id",nickId);
        bundle.putString("nick",stunNick);
        bundle.putBoolean("canSpeak",nickCanSpeak);
        Message msgNick = new Message();
        msgNick.what = 17;
        msgNick.setData(bundle);
        mHandler.sendMessage(msgNick);
    }

    private void typeIsSetMainStatus(JSONObject json) throws JSONException {
        JSONObject jsonObject = json.getJSONObject("content");
        boolean isShwoMai = jsonObject.getBoolean("canSpeak");
        Message maistamsg = new Message();
        maistamsg.what = 16;
        Bundle maistabundle = new Bundle();
        maistabundle.putBoolean("canSpeak",isShwoMai);
        maistamsg.setData(maistabundle);
        mHandler.sendMessage(maistamsg);
    }

    private void typeIsChatText(JSONObject json) throws JSONException {
        JSONObject jsonObject = json.getJSONObject("content");
        String nick = jsonObject.getString("nick");
        String stumessage = jsonObject.getString("message");
        String studentId = jsonObject.getString("studentId");
        String teacherId = jsonObject.getString("teacherId");
        Message newchatmsg = new Message();
        newchatmsg.what = 15;
        Bundle newchatbundle = new Bundle();
        newchatbundle.putString("nick",nick);
        newchatbundle.putString("message",stumessage);
        newchatbundle.putString("studentId",studentId);
        newchatbundle.putString("teacherId",teacherId);
        newchatmsg.setData(newchatbundle);
        mHandler.sendMessage(newchatmsg);
    }

    /**
     * Sends isShowSpeaker true only when the departing student is the one shown as speaker, so the
     * handler hides the speaker panel.
     */
    private void typeIsStudentOut(JSONObject json) throws JSONException {
        JSONObject jsonObject = json.getJSONObject("content");
        int stuoutnum = jsonObject.getInt("studentCount");
        int stuoutid = jsonObject.getInt("studentId");
        Message stuoutmsg = new Message();
        stuoutmsg.what = 14;
        Bundle outbundle = new Bundle();
        outbundle.putInt("stunum",stuoutnum);
        outbundle.putBoolean("isShowSpeaker",stuoutid == speakerNowId);
        stuoutmsg.setData(outbundle);
        mHandler.sendMessage(stuoutmsg);
    }
    /**
     * Uses the same message 14 as studentOut but without isShowSpeaker, which Bundle.getBoolean
     * reads as false, so the speaker panel stays.
     */
    private void typeIsStudentIn(JSONObject json) throws JSONException {
        JSONObject jsonObject = json.getJSONObject("content");
        int stuinnum = jsonObject.getInt("studentCount");
        Message stuinmsg = new Message();
        stuinmsg.what = 14;
        Bundle inbundle = new Bundle();
        inbundle.putInt("stunum",stuinnum);
        stuinmsg.setData(inbundle);
        mHandler.sendMessage(stuinmsg);
    }
    private void typeIsMailListCount(JSONObject json) throws JSONException {
        JSONObject jsonObject = json.getJSONObject("content");
        int mainum = jsonObject.getInt("num");
        Message mainummsg = new Message();
        mainummsg.what = 13;
        Bundle maibundle = new Bundle();
        maibundle.putInt("mainum",mainum);
        mainummsg.setData(maibundle);
        mHandler.sendMessage(mainummsg);
    }
    /**
     * After message 11 updates the video controls, the current page is replayed, which posts
     * message 12 to start the class clock.
     */
    private void typeIsClassBegin() throws JSONException {
        isClassBegin =true;
        Message msgbegin = new Message();
        msgbegin.what = 11;
        mHandler.sendMessage(msgbegin);
        drawCurrpage(list.get(currentPage).toString());
    }
    private void typeIsTeacherOut() {
        Message msgout = new Message();
        msgout.what = 9;
        mHandler.sendMessage(msgout);
    }
    /**
     * Replays the current page only if class has begun; otherwise message 11 alone shows the
     * waiting state.
     */
    private void typeIsTeacherIn() throws JSONException {
        Message msgin = new Message();
        msgin.what = 11;
        mHandler.sendMessage(msgin);
        if (isClassBegin){
            drawCurrpage(list.get(currentPage).toString());
        }
    }
    /**
     * Handles the full state snapshot sent after StudentIn. If pages already exist from an earlier
     * connection they are discarded and currentPage reset, so the snapshot rebuilds them from
     * scratch.
     */
    private void typeIsInitStudent(JSONObject json) throws JSONException {
        if (!(list.size() == 0)){
            list.clear();
            currentPage = -1;
            reconnectMax = 3;
        }
        JSONObject jsonObject = json.getJSONObject("content");
        //获取content
        boolean teacherIn = jsonObject.getBoolean("teacherIn");
        // Status "1" means class has started; the two booleans choose among messages 8 (no
        // teacher, not begun), 10 (teacher in, not begun), 9 (teacher gone, begun) and 11 (teacher
        // in, begun).
        boolean classBegun = jsonObject.getString("status").equals("1");
        isClassBegin = classBegun;
        //获取老师在线信息和上课信息
        if (!teacherIn && !classBegun){
            Message msgenter = new Message();
            msgenter.what = 8;
            mHandler.sendMessage(msgenter);
        }else if(teacherIn && !classBegun){
            Message msgwait = new Message();
            msgwait.what = 10;
            mHandler.sendMessage(msgwait);
        } else if(!teacherIn && classBegun){
            Message msgleave = new Message();
            msgleave.what = 9;
            mHandler.sendMessage(msgleave);
        }else {
            Message msggone = new Message();
            msggone.what = 11;
            mHandler.sendMessage(msggone);
        }
        int stunum = jsonObject.getInt("studentCount");
        Message stunummsg = new Message();
        stunummsg.what = 14;
        Bundle bundle = new Bundle();
        bundle.putInt("stunum",stunum);
        stunummsg.setData(bundle);
        mHandler.sendMessage(stunummsg);
        String gzipTrace = jsonObject.getString("trace");
        // The trace is a gzip-compressed text of one JSON record per line.
        String unGzipStr = ZipUtils.decompressForGzip(gzipTrace);
        // Counts chat records by matching their serialized prefix, so the count depends on the
        // server writing "type" and "nick" in exactly that order with no spaces.
        chattotal = getKeyTime(unGzipStr,"\"type\":\"chat\",\"nick\":\"");
        //chat的总数
        chattime = jsonObject.getInt("deltaSecond");
        //进来时间的获取
        String[] traceLines = unGzipStr.split("\n");
        // Rebuilds pages in record order. Example: insert, draw, insert, page 0, draw gives page 0
        // with the insert and both draws and page 1 with just its insert, leaving currentPage 0,
        // because page records move the index without being stored.
        for (String line : traceLines){
            //动态插入数据
            JSONObject record = new JSONObject(line);
            String recordType = record.getString("type");
            switch (recordType){
                case "insert":
                    //插入数据
                    insertData(String.valueOf(record));
                    break;
                case "page":
                    //更新当前页面
                    updatapage(record.getInt("page"));
                    break;
                case "draw":
                case "redo":
                case "undo":
                case "clear":
                    //更新当前白板数据
                    updateStu(String.valueOf(record));
                    break;
                case "chat":
                    //更新初始化聊天信息
                    String nick = record.getString("nick");
                    String stumessage = record.getString("message");
                    String studentId = record.getString("studentId");
                    String teacherId = record.getString("teacherId");
                    Message chatmsg = new Message();
                    chatmsg.what = 15;
                    Bundle chatbundle = new Bundle();
                    chatbundle.putString("nick",nick);
                    chatbundle.putString("message",stumessage);
                    chatbundle.putString("studentId",studentId);
                    chatbundle.putString("teacherId",teacherId);
                    chatmsg.setData(chatbundle);
                    mHandler.sendMessage(chatmsg);
                    break;
            }
        }
        // Fetches all page backgrounds on one background thread while the first page is drawn.
        downloadAll();
        if (classBegun){
            drawCurrpage(list.get(currentPage).toString());
        }
    }
    //WebSocket动态绘制白板信息
    private void typeIsTraceUpdate(JSONObject json) throws JSONException {
        JSONObject jsonObject = json.getJSONObject("content");
        //获取content对象
        String traceJson = jsonObject.getString("trace");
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
                    break;
            }
            switch (opType) {
                // A stroke becomes one handler message per point, each carrying its index and the
                // total count, so the palette can tell where the stroke starts and ends.
                case 0:
                    //画笔
                    updateStu(String.valueOf(record));
                    String color = record.getString("color");
                    JSONArray path = record.getJSONArray("path");
                    for (int j = 0; j < path.length(); j++) {
                        JSONArray jsonArray = path.getJSONArray(j);
                        double x = jsonArray.getDouble(0);
                        double y = jsonArray.getDouble(1);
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
                    break;
                case 1:
                    //还原白板命令
                    updateStu(String.valueOf(record));
                    Message msgredo = new Message();
                    msgredo.what = 2;
                    mHandler.sendMessage(msgredo);
                    break;
                case 2:
                    //上一步命令
                    updateStu(String.valueOf(record));
                    Message msgundo = new Message();
                    msgundo.what = 3;
                    mHandler.sendMessage(msgundo);
                    break;
                case 3:
                    //清空白板命令
                    updateStu(String.valueOf(record));
                    Message msgclear = new Message();
                    msgclear.what = 4;
                    mHandler.sendMessage(msgclear);
                    break;
                case 4:
                    //获取页码
                    updatapage(record.getInt("page"));
                    Message msgpage = new Message();
                    msgpage.what = 5;
                    mHandler.sendMessage(msgpage);
                    drawCurrpage(list.get(currentPage).toString());
                    break;
                case 5:
                    //插入背景
                    insertData(String.valueOf(record));
                    String viewurl = record.getString("bg");
                    if (!viewurl.equals("null")) {
                        getHttpBitmap(viewurl,true);
                    }else {
                        Message msginsert = new Message();
                        msginsert.what = 6;
                        Bundle bundle = new Bundle();
                        bundle.putString("path",null);
                        bundle.putBoolean("updata",true);
                        msginsert.setData(bundle);
                        mHandler.sendMessage(msginsert);
                    }
                    break;
            }
        }
        // Message 7 hides the loading indicator and redraws the palette after the whole batch is
        // queued.
        Message refreshmsg = new Message();
        refreshmsg.what = 7;
        mHandler.sendMessage(refreshmsg);
    }
    private void downloadAll(){
        new Thread(this::downloadAllThread).start();
    }
    /**
     * Downloads coursewarelist[downloadIndex], reports failures, then recurses while downloadIndex
     * is below size minus one, one call level per file.
     */
    private void downloadAllThread(){
        try {
            writeFile();
        }catch (Exception e){
            writeFileException(e);
        }
        downloadIndex++;
        if (downloadIndex < coursewarelist.size()-1){
            downloadAllThread();
        }
    }
    /**
     * Retries the failed URL through DownloadUtils while redownloadMax is positive, then reports
     * the stack trace to the server as a "test" method message over the socket.
     */
    private void writeFileException(Exception e) {
        try {
            if (redownloadMax >0){
                DownloadUtils.download(coursewarelist.get(downloadIndex));
            }else {
                redownloadMax = 3;
            }
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw, true);
            e.printStackTrace(pw);
            JSONObject jsonObject = new JSONObject();
            JSONObject params = new JSONObject();
            params.put("Exception", sw.getBuffer().toString());
            jsonObject.put("method", "test");
            jsonObject.put("params", params);
            mStuSocketClient.send(jsonObject.toString());
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }
    /**
     * Skips any URL whose cache file already exists, so reconnecting does not refetch slides;
     * otherwise copies the response in 1 KB chunks with a 10-second connect timeout.
     */
    private void writeFile() throws Exception{
        String urlt = coursewarelist.get(downloadIndex);
        String dirName = "/mnt/sdcard/ClassroomApp/Lessons/";
        String  fileType=".pdf";
        if (!urlt.endsWith(".pdf")){
            fileType=".png";
        }
        // Same naming rule as getHttpBitmap and typeIsSpeakingNick: MD5 of the URL, with .pdf kept
        // and any other URL treated as .png.
        String fileName = dirName+ MD5Utils.string2md5(urlt)+fileType;
        File file =new File(fileName);
        if (!file.exists()) {
            URL url = new URL(urlt);
            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(10000);
            InputStream is = conn.getInputStream();
            byte[] bs = new byte[1024];
            int len;
            OutputStream os = new FileOutputStream(fileName);
            while ((len = is.read(bs)) != -1) {
                os.write(bs, 0, len);
            }
            os.close();
            is.close();
        }
    }
    /**
     * Replays one page string on the canvas. Page records are never stored in a page, so insert
     * here is opType 4, unlike the numbering in typeIsTraceUpdate. Message 12 first restarts the
     * class clock and shows the loader.
     */
    private void drawCurrpage(String s) throws JSONException {
        Message msgupdatatime = new Message();
        msgupdatatime.what = 12;
        mHandler.sendMessage(msgupdatatime);
        String[] data = s.split("\n");
        for (int i = 0; i < data.length; i++) {
            JSONObject jsonObject = new JSONObject(data[i]);
            String type = jsonObject.getString("type");
            int opType;
            switch (type) {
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
                case "insert":
                    opType = 4;
                    break;
                default:
                    opType = -1;
                    break;
            }
            switch (opType) {
                case 0:
                    //画笔
                    String color = jsonObject.getString("color");
                    JSONArray path = jsonObject.getJSONArray("path");
                    for (int j = 0; j < path.length(); j++) {
                        JSONArray jsonArray = path.getJSONArray(j);
                        double x = jsonArray.getDouble(0);
                        double y = jsonArray.getDouble(1);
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
                    break;
                case 1:
                    //还原
                    Message msgredo = new Message();
                    msgredo.what = 2;
                    mHandler.sendMessage(msgredo);
                    break;
                case 2:
                    //上一步
                    Message msgundo = new Message();
                    msgundo.what = 3;
                    mHandler.sendMessage(msgundo);
                    break;
                case 3:
                    Message msgclear = new Message();
                    msgclear.what = 4;
                    mHandler.sendMessage(msgclear);
                    break;
                case 4:
                    //插入背景
                    String viewurl = jsonObject.getString("bg");
                    if (!viewurl.equals("null")) {
                        // Passing false keeps the strokes already queued for this page, because
                        // the background is swapped without clearing the palette.
                        getHttpBitmap(viewurl,false);
                    }else {
                        Message msginsert = new Message();
                        msginsert.what = 6;
                        Bundle bundle = new Bundle();
                        bundle.putString("path",null);
                        bundle.putBoolean("updata",false);
                        msginsert.setData(bundle);
                        mHandler.sendMessage(msginsert);
                    }
                    break;
            }
        }
        Message refreshmsg = new Message();
        refreshmsg.what = 7;
        mHandler.sendMessage(refreshmsg);
    }
    private void updatatime(){
        // Backdates the chronometer base so it shows time already elapsed; for example chattime 90
        // starts the display at 01:30.
        chronometer.setBase(SystemClock.elapsedRealtime()-(chattime*1000));//从课程已进行的时间开始计时
        chronometer.start();
    }
    /**
     * Up to chattotal messages count as replayed history and always scroll to the end. Later ones
     * scroll only if the last visible row was the one before the new comment, that is, the user
     * was already at the bottom; otherwise the "more messages" button appears.
     */
    private void sendChatMsg(String stunick ,String stumsg,String studentId,String teacherId){
        chatCount++;
        comment_list.removeHeaderView(view_more);
        CommentCard comment = new CommentCard();
        comment.setName(stunick+"：");
        comment.setContent(stumsg);
        comment.setStudentId(studentId);
        comment.setTeacherId(teacherId);
        adapterComment.addComment(comment);
        if (chatCount <= chattotal){
            myMoreMsg.setVisibility(View.GONE);
            comment_list.post(() -> comment_list.setSelection(adapterComment.getCount()));
        }else {
            if(comment_list.getLastVisiblePosition() == adapterComment.getCount() - 2){
                myMoreMsg.setVisibility(View.GONE);
                comment_list.post(() -> comment_list.setSelection(adapterComment.getCount()));
            }else {
                myMoreMsg.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Extensions pick the viewer: .png decodes into the ImageView, .pdf loads into PDFView with
     * swipe and double tap off so only the teacher's page changes move it, and null shows plain
     * white. Any other extension leaves the background as it was.
     */
    private void updateBack(String path){
        if (!(path == null)) {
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
                        .enableDoubletap(false)
                        .enableSwipe(false)
                        .load();
            }
        }else {
            myBackGround.setVisibility(View.VISIBLE);
            pdfView.setVisibility(View.GONE);
            myBackGround.setImageResource(R.color.white);
        }
    }
    /**
     * Appends a record to the current page's builder, separated by a newline so drawCurrpage can
     * split pages back into records.
     */
    public void updateStu(String s){
        StringBuilder newstu = list.get(currentPage);
        newstu.append("\n");
        newstu.append(new StringBuffer(s));
        list.set(currentPage,newstu);
    }
    private void updatapage(int page) {
        currentPage= page;
    }
    /**
     * Inserts at currentPage+1 rather than appending, so a page inserted while viewing an earlier
     * page shifts later pages, and coursewarelist is shifted the same way to stay aligned.
     */
    private void insertData(String s){
        currentPage++;
        //插入数据
        list.add(currentPage,new StringBuilder(s));
        updateCourseList(currentPage,s);
    }
    private void updateCourseList(int page, String s) {
        try {
            String url = new JSONObject(s).getString("bg");
            // Only records that carry "bg" are added; if parsing fails, nothing is added.
            coursewarelist.add(page,url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Reached only once both microphone and camera permissions are granted, from applyPermission
     * or onRequestPermissionsResult.
     */
    private void initAgoraEngineAndJoinChannel() {
        initializeAgoraEngine();
        setupVideoProfile();
        setupLocalVideo();
        joinChannel();
    }
    private void initializeAgoraEngine() {
        try {
            mRtcEngine = RtcEngine.create(getBaseContext(), getString(R.string.private_app_id), mRtcEventHandler);
        } catch (Exception e) {
            Log.e(LOG_TAG, Log.getStackTraceString(e));
            // An engine creation failure ends the app with the stack trace in the message instead
            // of continuing without RTC.
            throw new RuntimeException("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e));
        }
    }
    private void setupVideoProfile() {
        mRtcEngine.enableVideo();
        mRtcEngine.setVideoProfile(30, false);
    }
    private void setupLocalVideo() {
        // The student's camera is never published; the local canvas is set up with the stream
        // muted.
        mRtcEngine.muteLocalVideoStream(true);
        SurfaceView surface = RtcEngine.CreateRendererView(getBaseContext());
        mRtcEngine.setupLocalVideo(new VideoCanvas(surface, 3, 0));
    }
    private void joinChannel() {
        mRtcEngine.enableAudioVolumeIndication(1000, 3, false);
        // Joins muted; handler message 16 unmutes when the teacher grants speaking, and message 18
        // mutes again.
        mRtcEngine.muteLocalAudioStream(true);
        mRtcEngine.setParameters("{\"che.audio.live_for_comm\":true}");
        // uid from the class data must parse as an integer.
        mRtcEngine.joinChannel(channelKey, channelName, "", Integer.valueOf(uid));
    }
    /**
     * Each first decoded frame replaces the container's contents with a new surface;
     * setZOrderMediaOverlay keeps it drawn above other SurfaceViews in the window.
     */
    private void setupRemoteVideo(int uid) {
        mRtcEngine.muteRemoteVideoStream(uid, false);
        container.removeAllViews();
        SurfaceView surface = RtcEngine.CreateRendererView(getBaseContext());
        surface.setZOrderMediaOverlay(true);
        container.addView(surface);
        mRtcEngine.setupRemoteVideo(new VideoCanvas(surface, 3, uid));
    }
    private void leaveChannel() {
        // Set before closing the socket so the resulting onClose does not schedule a reconnect.
        lockReconnect = true;
        mStuSocketClient.close();
        if(task != null){
            task.cancel();
            task = null;
        }
        if(timer != null){
            timer.purge();
            timer.cancel();
            timer = null;
        }
        if(mRtcEngine!= null){
            mRtcEngine.leaveChannel();
        }
        RtcEngine.destroy();
        if(mHeadsetListener != null){
            try{
                unregisterReceiver(mHeadsetListener);
            }catch(IllegalArgumentException e){
                // leaveChannel can run twice (the back button or exit dialog, then onDestroy), so
                // only the "not registered" case from a second unregister is ignored.
                if (!e.getMessage().contains("Receiver not registered")) {
                    throw e;
                }
            }
        }
        ConnectionStateNotifier.getInstance().removeListener(this);
    }
    private final IRtcEngineEventHandler mRtcEventHandler = new IRtcEngineEventHandler() {
        @Override
        public void onFirstRemoteVideoDecoded(final int uid, int width, int height, int elapsed) {
            ChatSpeciActivity.this.runOnUiThread(() -> setupRemoteVideo(uid));
        }
        @Override
        public void onUserOffline(final int uid, int reason) {
            ChatSpeciActivity.this.runOnUiThread(() -> {
                // A uid whose last decimal digit is 1 is treated as the teacher throughout this
                // class; see onUserJoined and handler message 22.
                if (uid % 10 == 1){
                    ChatSpeciActivity.this.onRemoteUserVideoMuted(true);
                }
            });
        }
        @Override
        public void onUserJoined(int uid, int elapsed) {
            if (uid % 10 == 1){
                myteacherid = uid;
            }
        }
        @Override
        public void onUserMuteVideo(final int uid, final boolean muted) {
            ChatSpeciActivity.this.runOnUiThread(() -> {
                if (uid % 10 == 1){
                    ChatSpeciActivity.this.onRemoteUserVideoMuted(muted);
                }
            });
        }
        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            Log.d(TGA, "onJoinChannelSuccess");
        }
        @Override
        public void onWarning(int warn) {
            Log.d(TGA, "onWarning = "+warn);
        }
        @Override
        public void onError(int err) {
            // Any engine error shows the exit dialog; warnings are only logged.
            runOnUiThread(() -> showExitDialog("加入声音频道错误，请重新尝试哦"));
            Log.d(TGA, "onError ="+err);
        }
        @Override
        public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
            for (AudioVolumeInfo speaker : speakers) {
                int uid = speaker.uid;
                int volume = speaker.volume;
                volumeState(uid,volume);
            }
        }
    };
    /**
     * Maps the 0-255 volume to an icon index 0-9. Example: 255 gives 1.0*9 = 9; 128 gives about
     * 4.52, truncated to 4.
     */
    public void volumeState(int uid, int volume){
        float level = volume / 255.0f;
        float vol = (level * 9);
        Message msginsert = new Message();
        msginsert.what = 22;
        Bundle bundle = new Bundle();
        bundle.putInt("uid",uid);
        bundle.putInt("volume",(int)vol);
        msginsert.setData(bundle);
        mHandler.sendMessage(msginsert);
    }
    /**
     * Overload of the framework method: requests the permission when missing and returns false,
     * leaving the outcome to onRequestPermissionsResult.
     */
    public boolean checkSelfPermission(String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(this,permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            return false;
        }
        return true;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQ_ID_RECORD_AUDIO:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkSelfPermission(Manifest.permission.CAMERA,PERMISSION_REQ_ID_CAMERA);
                } else {
                    noPermission();
                }
                break;
            case PERMISSION_REQ_ID_CAMERA:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initAgoraEngineAndJoinChannel();
                } else {
                    noPermission();
                }
                break;
        }
    }
    /**
     * Counts non-overlapping matches, since the search resumes after each match; "abab" with key
     * "ab" gives 2, and "aaa" with key "aa" gives 1.
     */
    public static int getKeyTime(String str, String key){//统计key在str中出现的次数
        int count = 0, index = 0;
        while ((index = str.indexOf(key, index)) != -1) {
            index = index + key.length();
            count++;
        }
        return count;
    }
    /**
     * Posts to the UI thread so it can be called from socket or worker threads.
     */
    public final void showLongToast(final String msg) {
        runOnUiThread(() -> Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show());
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.my_back_button:
                leaveChannel();
                finish();
                break;
            case R.id.my_voice_button:
                // The label is chosen from the old value before the flip; withdrawing the request
                // also mutes the mic, and the new value is sent as WantMai.
                myVoice.setText(isVoice ?"要麦发言":"取消要麦");
                isVoice = !isVoice;
                if (!isVoice){
                    mRtcEngine.muteLocalAudioStream(true);
                }
                String maistatus = "{\"method\" : \"WantMai\",\"params\" : {\"want\" : "+isVoice+"}}";
                mStuSocketClient.send(maistatus);
                break;
            case R.id.recover_button:
                myRecoverBt.setBackground(isRecoverShow?getResources().getDrawable(R.mipmap.recover_close):getResources().getDrawable(R.mipmap.recover_button));
                mySpeakerContext.setVisibility(isRecoverShow?View.GONE:View.VISIBLE);
                isRecoverShow = !isRecoverShow;
                break;
            case R.id.close_teacher_video:
                myCloseTeaVideo.setBackground(isVideoGone?getResources().getDrawable(R.mipmap.teacher_video_open_speci):getResources().getDrawable(R.mipmap.teacher_video_close_speci));
                myVideoGone.setVisibility(isVideoGone?View.GONE:View.VISIBLE);
                // Passing !isVideoGone before the flip mutes the teacher's stream when hiding and
                // unmutes it when showing.
                mRtcEngine.muteRemoteVideoStream(myteacherid,!isVideoGone);
                isVideoGone = !isVideoGone;
                break;
            case R.id.mai_view:
                myVoiceBt.setBackground(isVoiceOpen?getResources().getDrawable(R.mipmap.mai_open):getResources().getDrawable(R.mipmap.mai_close));
                // Opens the mic when isVoiceOpen is true, then flips it, so taps alternate open
                // and close.
                mRtcEngine.muteLocalAudioStream(!isVoiceOpen);
                isVoiceOpen = !isVoiceOpen;
                break;
            case R.id.more_message:
                myMoreMsg.setVisibility(View.GONE);
                comment_list.post(() -> comment_list.setSelection(adapterComment.getCount()));
                break;
            case R.id.comment_send:
                //文本框内容变成空且获取焦点
                InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  //输入法管理器
                im.hideSoftInputFromWindow(view.getWindowToken(), 0);
                rl_comment.setVisibility(View.GONE);
                sendComment();
                //弹窗消失
                break;
            case R.id.jian_pan:
                rl_comment.setVisibility(View.VISIBLE);
                myTestStu.setFocusable(true);
                myTestStu.setFocusableInTouchMode(true);
                myTestStu.requestFocus();
                InputMethodManager inputManager = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // toggleSoftInput shows the keyboard here because the input field has just taken
                // focus.
                inputManager.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
                break;
        }
    }
    public void sendComment() {
        if (myTestStu.getText().toString().equals("")){
            Toast.makeText(getApplicationContext(), "评论不能为空！", Toast.LENGTH_SHORT).show();
        }else{
            // JSONObject.quote escapes quotes and control characters and adds the surrounding
            // quotes, so the text is embedded as a valid JSON string.
            String conmsg = " {\"method\" : \"ChatText\",\"params\" : {\"message\" :"+JSONObject.quote(myTestStu.getText().toString())+"} }";
            mStuSocketClient.send(conmsg);
            myTestStu.setText("");
        }
    }
    public static String generateFileName() {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return "JPEG_" + timeStamp + "_";
    }
    /**
     * Writes the bitmap as a quality-100 JPEG temp file in storageDir. It returns null if the file
     * cannot be created, and returns the file even if a later write step fails.
     */
    public File saveMyBitmap(Bitmap mBitmap) {
        File file = null;
        try {
            file = File.createTempFile(generateFileName(), ".jpg", storageDir);
            FileOutputStream out = new FileOutputStream(file);
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        }catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int x = (int)ev.getRawX();
        int y = (int)ev.getRawY();

        // A press below the comment bar closes it and the keyboard, and the event skips the
        // bar-toggling checks below.
        if (rl_comment.getVisibility() == View.VISIBLE) {
            float rly = rl_comment.getBottom();
            if (y >rly && ev.getAction() == MotionEvent.ACTION_DOWN) {
                InputMethodManager inputManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(rl_comment.getWindowToken(), 0);
                rl_comment.setVisibility(View.GONE);
                return super.dispatchTouchEvent(ev);
            }
        }
        if (mySpeakerView.getVisibility() == View.VISIBLE) {
            float spy = mySpeakerView.getBottom();
            //发言人的布局显示就显示
            if (x < chat_view.getMeasuredWidth() && y < spy-DimenUtils.dp2px(25) && y >DimenUtils.dp2px(50) && y < screenHeight-DimenUtils.dp2px(50)) {
                if(ev.getAction() == MotionEvent.ACTION_DOWN) {
                    myBottomView.setVisibility(myBottomView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    myTopView.setVisibility(myTopView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }
                }
            }
        } else {
            if (x < chat_view.getMeasuredWidth() && y >DimenUtils.dp2px(50) && y < screenHeight-DimenUtils.dp2px(50)){
                if(ev.getAction() == MotionEvent.ACTION_DOWN){
                    myBottomView.setVisibility(myBottomView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    myTopView.setVisibility(myTopView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    if (countDownTimer != null) {//如果多次点击，那么计时器取消，重复执行
                        countDownTimer.cancel();
                    }
                }
            }
        }

        // Every finger lift restarts the three-second auto-hide, so the bars stay only while the
        // user keeps touching.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            //松开手指后延时3秒让视图消失
            startAD();
        }

        return super.dispatchTouchEvent(ev);
    }
    /**
     * Treats the keyboard as shown when the visible frame ends above two thirds of the window; for
     * a 1920-pixel window, a bottom of 1000 is below the 1280 threshold, so it returns true.
     */
    private boolean isSoftShowing() {
        //获取当前屏幕的高度
        int screenHeight = getWindow().getDecorView().getHeight();
        //获取到界面可用高度
        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        //如果屏幕高度的2/3大于可见高度，我们就认为软键盘显示着
        return screenHeight * 2 / 3 > rect.bottom;
    }
    /**
     * Creates the timer once and afterwards restarts it with start(), which begins the full
     * interval again.
     */
    public void startAD() {
        if (countDownTimer == null){
            countDownTimer = new CountDownTimer(advertisingTime, 1000) {
                public void onTick(long millisUntilFinished) {
                }
                public void onFinish() {
                        myBottomView.setVisibility(View.GONE);
                        myTopView.setVisibility(View.GONE);
                }
            }.start();
        }else {
            countDownTimer.start();
        }
    }
    /**重写返回按钮*/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back tears down the socket and RTC, finishes, then exits the process; the return value
        // is false for every key without calling super.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            leaveChannel();
            finish();
            System.exit(0);
        }
        return false;
    }
    private void addNoTeacherVideo() {
        FrameLayout.LayoutParams videoParams = new FrameLayout.LayoutParams(DimenUtils.dp2pxInt(131),DimenUtils.dp2pxInt(98.5f));
        noTeacherVideo.setLayoutParams(videoParams);
        noTeacherVideo.setImageResource(R.mipmap.remote_video_close);
        container.removeAllViews();
        container.addView(noTeacherVideo);
    }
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
    /**
     * Shows or hides the first child of the video container; nothing happens when the container is
     * empty.
     */
    private void onRemoteUserVideoMuted(boolean muted) {
        SurfaceView surfaceView = (SurfaceView) container.getChildAt(0);
        if (surfaceView != null) {
            surfaceView.setVisibility(muted ? View.GONE : View.VISIBLE);
        }
    }
    @Override
    public void onConnectionChanged(final boolean plugged, final Object... headsetParam) {
        if(headsetParam != null && headsetParam.length > 0){
            if((int)headsetParam[0] == 2){
            }
        }
        // Routes audio to the speakerphone only while no headset is plugged in.
        if(mRtcEngine != null) {
            mRtcEngine.setEnableSpeakerphone(!plugged);
        }
    }
    /**
     * Created during activity construction on the main thread, so it runs on the main looper and
     * is the single place worker threads reach the views. Codes: 1-5 board drawing, 6 background,
     * 7 refresh, 8-12 class and teacher state, 13-14 counts, 15 chat, 16-18 speaking, 22 volume.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                //画线
                float x = msg.getData().getFloat("x");
                float y = msg.getData().getFloat("y");
                int pointIndex = msg.getData().getInt("j");
                int pointCount = msg.getData().getInt("l");
                String myColor = msg.getData().getString("color");

                mPaletteView.replayPoint(x, y, pointIndex, pointCount, myColor);
            } else if (msg.what == 2) {
                //还原
                mPaletteView.redo();
            }else if(msg.what == 3){
                //上一步
                mPaletteView.undo();
            }else if(msg.what ==4){
                //清空当前页面
                mPaletteView.markErase();
            }else if(msg.what == 5){
                //清除所有页面
                mPaletteView.clear();
            }else if(msg.what == 6){
                //插入背景
                if (!msg.getData().getBoolean("updata")){
                    updateBack(msg.getData().getString("path"));
                }else {
                    mPaletteView.clear();
                    updateBack(msg.getData().getString("path"));
                }
            }else if(msg.what == 7){
                //刷新白板
                myWhiteBoardLoading.setVisibility(View.GONE);
                myLoadingText.setVisibility(View.GONE);
                mPaletteView.invalidate();
            }else if(msg.what == 8){
                //老师没有开直播也没有来
                myVideoGone.setVisibility(View.VISIBLE);
                myVideoGone.setImageResource(R.mipmap.teacher_leave_spec);
                myCloseTeaVideo.setBackground(getResources().getDrawable(R.mipmap.teacher_video_close_speci));
                myCloseTeaVideo.setClickable(false);
                myTeacherLeave.setVisibility(View.VISIBLE);
                myTeacherLeave.setBackground(getResources().getDrawable(R.mipmap.teacher_not_enter));
            }else if(msg.what == 9){
                //老师离开了课堂但是任然开课
                myVideoGone.setVisibility(View.VISIBLE);
                myVideoGone.setImageResource(R.mipmap.teacher_leave_spec);
                myCloseTeaVideo.setBackground(getResources().getDrawable(R.mipmap.teacher_video_close_speci));
                myCloseTeaVideo.setClickable(false);
            }else if(msg.what == 10){
                //等待老师来开直播
                myTeacherLeave.setVisibility(View.VISIBLE);
                myTeacherLeave.setBackground(getResources().getDrawable(R.mipmap.wait_for_teacher));
            }else if(msg.what == 11){
                //老师上线开始直播
                myCloseTeaVideo.setClickable(true);
                // Restores the teacher controls while keeping the student's own choice to hide the
                // video, both in the icon and the remote stream mute.
                myCloseTeaVideo.setBackground(isVideoGone?getResources().getDrawable(R.mipmap.teacher_video_close_speci):getResources().getDrawable(R.mipmap.teacher_video_open_speci));
                myVideoGone.setVisibility(isVideoGone?View.VISIBLE:View.GONE);
                myVideoGone.setImageResource(R.mipmap.close_teacher_video);
                if (mRtcEngine!=null){
                    mRtcEngine.muteRemoteVideoStream(myteacherid,isVideoGone);
                }
                if (isClassBegin){
                    myWhiteBoardLoading.setVisibility(View.VISIBLE);
                    myLoadingText.setVisibility(View.VISIBLE);
                    myTeacherLeave.setVisibility(View.GONE);
                }else {
                    //等待开启直播
                    myTeacherLeave.setVisibility(View.VISIBLE);
                    myTeacherLeave.setBackground(getResources().getDrawable(R.mipmap.wait_for_teacher));
                }
            } else if(msg.what == 12){
                myWhiteBoardLoading.setVisibility(View.VISIBLE);
                myLoadingText.setVisibility(View.VISIBLE);
                updatatime();
            }else if (msg.what == 13){
                //更新上麦人数
                int num = msg.getData().getInt("mainum");
                    myMaiStatus.setText("当前"+num+"人要麦");
            }else if (msg.what == 14){
                //更新在线学生人数
                int num = msg.getData().getInt("stunum");
                boolean isShowSpeaker = msg.getData().getBoolean("isShowSpeaker");
                if (isShowSpeaker){
                    mySpeakerView.setVisibility(View.GONE);
                    mySpeakerContext.setVisibility(View.GONE);
                }
                myStuNum.setText("[上课学生"+num+"人]");
            }else if (msg.what == 15){
                //添加评论
                String stunick = msg.getData().getString("nick");
                String stumsg = msg.getData().getString("message");
                String studentId = msg.getData().getString("studentId");
                String teacherId = msg.getData().getString("teacherId");
                sendChatMsg(stunick,stumsg,studentId,teacherId);
            }else if (msg.what == 16){
                // Granting unmutes the mic and locks the request button as "speaking"; denial only
                // hides the speaker panels.
                Boolean isCanSpeak = msg.getData().getBoolean("canSpeak");
                //打开麦浪
                if (isCanSpeak) {
                    mRtcEngine.muteLocalAudioStream(!isCanSpeak);
                    myVoice.setText("正在发言");
                    myVoice.setClickable(false);
                    mySpeakerView.setVisibility(View.VISIBLE);
                    mySpeakerContext.setVisibility(View.VISIBLE);
                }else {
                    mySpeakerView.setVisibility(View.GONE);
                    mySpeakerContext.setVisibility(View.GONE);
                }
            }else if (msg.what == 17){
                Boolean isCanSpeak = msg.getData().getBoolean("canSpeak");
                String path = msg.getData().getString("path");
                String nick = msg.getData().getString("nick");
                int id = msg.getData().getInt("id");
                if (isCanSpeak) {
                    // The path is the avatar file that typeIsSpeakingNick downloaded before
                    // posting this message.
                    Bitmap bitmap = BitmapFactory.decodeFile(path);
                    myHeadView.setImageBitmap(bitmap);
                    mySpeakerView.setVisibility(View.VISIBLE);
                    mySpeakerContext.setVisibility(View.VISIBLE);
                    myNickView.setText(nick);
                }else {
                    mySpeakerView.setVisibility(View.GONE);
                    mySpeakerContext.setVisibility(View.GONE);
                }
            }else if (msg.what == 18){
                //隐藏主播的布局
                mySpeakerView.setVisibility(View.GONE);
                mySpeakerContext.setVisibility(View.GONE);
                if (mRtcEngine!=null) {
                    mRtcEngine.muteLocalAudioStream(true);
                }
                // Speaking ended: the request button returns to its default label and can be
                // tapped again.
                myVoice.setText("要麦发言");
                myVoice.setClickable(true);
            }else if (msg.what ==22){
                int volume = msg.getData().getInt("volume");
                int speakerUid = msg.getData().getInt("uid");
                // The same last-digit test as the RTC handler sends the teacher's level to one
                // meter and every other uid's level to the student meter.
                int iswho = speakerUid%10;
                if (iswho == 1){
                    myVoiceNum.setImageDrawable(micImages[volume]);
                }else {
                    myStuVoice.setImageDrawable(micImages[volume]);
                }
            }
            super.handleMessage(msg);
        }
    };
    @Override
    protected void onDestroy() {
        // Runs teardown again after leaveChannel may already have run; the receiver check there
        // tolerates the repeat.
        leaveChannel();
        super.onDestroy();
    }
}
