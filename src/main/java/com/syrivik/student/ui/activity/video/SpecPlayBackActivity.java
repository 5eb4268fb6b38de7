/*
 * Replays a recorded lesson: it posts the intent's "teacherdata" string to the lesson service,
 * reads the title, teacher name, trace, audio URL and start offset, and turns the gzip trace into
 * per-page timelines plus one chat and teacher-status timeline. Audio plays in a MediaPlayer that
 * acts as the clock, and a VideoView of the teacher is pulled to the audio position on every tick.
 * A worker thread posts the audio position once a second to ActivityHandler, and the main thread
 * turns it into a trace second, picks the page for that second and replays strokes, backgrounds,
 * chats and camera status up to it. Backgrounds are cached on external storage under the MD5 of
 * their URL. Parsing must finish before the player is prepared, because the first tick already
 * reads timeLines and sortedPageTimes.
 */
package com.syrivik.student.ui.activity.video;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.barteksc.pdfviewer.PDFView;
import com.umeng.analytics.MobclickAgent;
import com.syrivik.student.R;
import com.syrivik.student.model.card.CommentCard;
import com.syrivik.student.utils.AdapterComment;
import com.syrivik.student.utils.DimenUtils;
import com.syrivik.student.utils.DownloadUtils;
import com.syrivik.student.utils.IntToTimeUtils;
import com.syrivik.student.utils.MD5Utils;
import com.syrivik.student.utils.UserUtils;
import com.syrivik.student.utils.ZipUtils;
import com.syrivik.student.widet.PaletteView;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//这是自适应大小的回放界面
public class SpecPlayBackActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "SpecPlayBackActivity";
    /**
     * Milliseconds the countdown in resetHideTimer waits after a touch ends before it hides the
     * top and bottom bars.
     */
    private static final long HIDE_DELAY = 3000L;

    /**
     * Backing list handed to AdapterComment; chats reach it through commentAdapter.addComment as
     * playback crosses their timestamps.
     */
    private List<CommentCard> commentCards=new ArrayList<>();
    /**
     * Flipped by toggleTeacherVideo; while false, the cover image over the teacher video is
     * hidden.
     */
    private Boolean closeVideoFlag=false;

    /**
     * Index into imageUrls of the background that the download chain is fetching;
     * downloadNextImage advances it after each attempt.
     */
    int imageIndex;



    /**
     * Shows backgrounds whose cached file ends in .pdf; backgroundImage shows the .png ones, and
     * showBackground makes exactly one of the two visible.
     */
    private PDFView pdfView;

    /**
     * Trace timestamp, in seconds, that matches audio position 0; updateProgress adds elapsed
     * whole seconds to it to get the trace second to replay.
     */
    private int timeOffset;
    /**
     * Size of the 16:9 board area worked out in initChatLayout and passed to
     * PaletteView.setCanvasParams.
     */
    private int videoWidth, videoHeight;
    private RelativeLayout.LayoutParams chatLayoutParams;
    private RelativeLayout.LayoutParams videoLayoutParams;
    /**
     * Last trace second that updateProgress replayed; drawPage applies only events later than it,
     * so no second is applied twice during normal play.
     */
    private int lastTime = 0;
    /**
     * Full display size in pixels from getRealMetrics, system bars included; the board takes 80%
     * of the width and the chat column 20%.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Built in parseResult from audioUrl by swapping its last character for "4".
     */
    private  String videoUrl;
    /**
     * bg of the last insert record applied; setBackground compares against it so a repeated
     * background is not downloaded or redrawn.
     */
    private String lastBackgroundUrl;
    private TextView minSpeed;
    private TextView normalSpeed;
    private TextView mediumSpeed;
    private TextView bigSpeed;
    private TextView maxSpeed;
    /**
     * Spinner over the teacher video, hidden by the first progress tick that finds the VideoView
     * playing.
     */
    private ProgressBar progressBar;
    private ImageView videoGone,videoClose;
    private VideoView localVideoView;
    private AdapterComment commentAdapter;
    private ListView commentList;

    private PaletteView paletteView;//画图

    /**
     * Shown when two progress ticks in a row carry the same audio position, which is what happens
     * while the audio is paused or buffering.
     */
    private ProgressBar loadingProgressBar;

    /**
     * Created on the first call to resetHideTimer and reused after that.
     */
    public CountDownTimer countDownTimer;

    /**
     * Handed to ZipUtils.decompressForGzip; its output is the newline-separated JSON trace of the
     * lesson.
     */
    private String traceUrl;
    private String audioUrl;
    private MediaPlayer mediaPlayer;


    private LinearLayout speedMenu;
    private TextView doublePlay;
    /**
     * Created in initData on the main thread, so messages posted from the network, player and
     * download threads are handled on the main thread.
     */
    private ActivityHandler mActivityHandler;
    private RelativeLayout topLayout;
    private RelativeLayout bottomLayout;
    private RelativeLayout chatLayout;
    private RelativeLayout chatRoom;
    private Button backButton;
    private ImageView loadingImageView;
    private TextView loadingTextView;
    private TextView teacherName;
    private TextView courseTitle;
    private String courseName;
    private String teacherNick;
    private ImageView closeTeacherVideo;

    private TextView totalTime;
    private TextView playerTime;
    private ImageView playPauseController;
    private ImageView playController;
    private SeekBar seekBar;
    /**
     * Set while the seek bar is dragged and in onDestroy; the progress loop checks it before each
     * tick and ends once it is true.
     */
    private boolean stopUpdateThread;

    /**
     * The progress loop that is allowed to run; any older loop sees it no longer matches and exits
     * after its sleep.
     */
    private Thread videoProgressThread;
    private ImageView backgroundImage;

    /**
     * Text colours of the speed menu: the chosen speed gets SELECTED_COLOR and the other four get
     * NORMAL_COLOR.
     */
    private static final int SELECTED_COLOR = 0xFF0099FF;
    private static final int NORMAL_COLOR = 0xFFDCDCDC;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkDataDir();
        checkNoMediaFile();

        // initData comes first because it measures the screen, and every layout step below sizes
        // views from screenWidth and screenHeight; its network request runs in the background and
        // its results arrive later through mActivityHandler.
        initData();
        setContentView(R.layout.play_back_spec_activity);

        assignViews();
        setListener();

        initCommentList();



        // 首先设置父布局的参数
        initChatLayout();

        // 再设置聊天室布局
        initChatRoomLayout();

        // 设置播放视频的宽高
        initVideoLayout();

        // 接下来设置画板的参数
        PaletteView.setCanvasParams((int)(screenWidth*0.8), screenHeight,videoWidth,videoHeight,2);

    }



    private void assignViews() {
        topLayout = findViewById(R.id.top_video_view);
        bottomLayout = findViewById(R.id.bottom_video_view);
        chatLayout = findViewById(R.id.chat_video_view);
        backButton = findViewById(R.id.my_back_button);
        loadingImageView = findViewById(R.id.whiteboard_loading);
        loadingTextView = findViewById(R.id.loading_text);
        backgroundImage = findViewById(R.id.background);
        paletteView = findViewById(R.id.paletteView);
        paletteView.setMode(PaletteView.DrawMode.DRAW);
        chatRoom = findViewById(R.id.chat_room);

        teacherName = findViewById(R.id.teacher_name);
        courseTitle = findViewById(R.id.coures_title);
        closeTeacherVideo = findViewById(R.id.close_teacher_video);
        doublePlay = findViewById(R.id.double_speed_play);
        minSpeed= findViewById(R.id.min_speed);
        normalSpeed = findViewById(R.id.normal_speed);

        mediumSpeed= findViewById(R.id.medium_speed);
        bigSpeed = findViewById(R.id.big_speed);
        maxSpeed= findViewById(R.id.max_speed);

        progressBar= findViewById(R.id.video_progress);
        videoGone=findViewById(R.id.video_gone);
        videoClose=findViewById(R.id.video_close);

        commentList= findViewById(R.id.comment_list);
        playPauseController=findViewById(R.id.bt_player);
        totalTime=findViewById(R.id.my_total_time);
        playerTime=findViewById(R.id.my_player_time);
        seekBar=findViewById(R.id.seekbar);
        localVideoView = findViewById(R.id.local_video_view_container);
        pdfView=findViewById(R.id.pdfview);

        loadingProgressBar=findViewById(R.id.progressBar);
        speedMenu=findViewById(R.id.double_speed_menu);

    }

    /**
     * All buttons go to onClick; the seek bar is handled here because a drag has to stop the
     * progress loop and restart it afterwards.
     */
    private void setListener() {
        backButton.setOnClickListener(this);
        closeTeacherVideo.setOnClickListener(this);
        doublePlay.setOnClickListener(this);
        minSpeed.setOnClickListener(this);
        normalSpeed.setOnClickListener(this);
        mediumSpeed.setOnClickListener(this);
        bigSpeed.setOnClickListener(this);
        maxSpeed.setOnClickListener(this);
        playPauseController.setOnClickListener(this);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Ends the running progress loop so its ticks do not move the thumb or redraw the
                // board while the user drags.
                stopUpdateThread = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // Setting currentDrawPage to -1 makes the next drawPage see a page change, so it
                // wipes the board and replays the target page from its first event up to the seek
                // second instead of adding to the old drawing.
                paletteView.markErase();
                currentDrawPage = -1;
                // Progress is in milliseconds because seekBar's max is the audio duration; with
                // timeOffset 1000 and progress 65,000 the board is rebuilt for trace second 1065
                // before the audio jumps there.
                updateProgress(seekBar.getProgress());
                mediaPlayer.seekTo(seekBar.getProgress());
                stopUpdateThread = false;

                // The tick loop is restarted here because onStartTrackingTouch set
                // stopUpdateThread; the previous loop, no longer videoProgressThread, ends after
                // its current sleep.
                videoProgressThread = new Thread(new VideoProgressRunnable());
                videoProgressThread.start();

            }
        });

    }

    private void hideLoading() {
        loadingImageView.setVisibility(View.GONE);
        loadingTextView.setVisibility(View.GONE);
    }

    /**
     * Placeholder header at the top of the chat list; addChatComment removes it when the first
     * chat is shown.
     */
    private View headerView;

    private void initCommentList() {

        commentAdapter = new AdapterComment(getApplicationContext(), commentCards);
        commentList.setAdapter(commentAdapter);
        headerView = getLayoutInflater().inflate(R.layout.view_more, null);
        commentList.addHeaderView(headerView);
    }



    /**
     * Fits a 16:9 board into 80% of the screen width: if that width is too wide for the height,
     * the height decides the size, otherwise the width does. On 2960×1080, 2368/16 = 148 is more
     * than 1080/9 = 120, so the board is 1920×1080; on 2340×1080, 1872/16 = 117 is not, so it is
     * 1872×1053. The layout is centred vertically.
     */
    private void initChatLayout(){
        //判断长宽比的情况，确定给什么值定宽或者定高。
        if (screenWidth*0.8 / 16 > screenHeight / 9) {
            //比例16：9
            videoWidth = screenHeight / 9 * 16;
            videoHeight = screenHeight;
            chatLayoutParams = new RelativeLayout.LayoutParams(screenHeight / 9 * 16, screenHeight);
        } else {
            videoHeight = (int) (screenWidth*0.8 / 16 * 9);
            videoWidth = (int) (screenWidth*0.8);
            chatLayoutParams = new RelativeLayout.LayoutParams((int)(screenWidth*0.8), (int)(screenWidth*0.8 / 16 * 9));
        }
        chatLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        chatLayout.setLayoutParams(chatLayoutParams);//设置参数
    }

    /**
     * The chat column takes the other 20% of the screen width at full height and is pinned to the
     * parent's end edge, next to the board.
     */
    private void initChatRoomLayout(){

        RelativeLayout.LayoutParams chatRoomParams = new RelativeLayout.LayoutParams((int)(screenWidth*0.2),screenHeight);

        chatRoomParams.addRule(RelativeLayout.ALIGN_PARENT_END);

        chatRoom.setLayoutParams(chatRoomParams);
    }

    /**
     * Teacher video box is 20% of the screen width in 4:3, e.g. 468×351 on a 2340-pixel-wide
     * screen, 70 pixels from the top; the VideoView and both cover images share this one params
     * object so the covers line up with the video.
     */
    private void initVideoLayout(){
        videoLayoutParams = new RelativeLayout.LayoutParams((int)(screenWidth*0.2), (int) (screenWidth*0.2 / 4 * 3));

        videoLayoutParams.topMargin = 70;
        localVideoView.setLayoutParams(videoLayoutParams);
        videoGone.setLayoutParams(videoLayoutParams);
        videoClose.setLayoutParams(videoLayoutParams);



    }


    /**
     * The handler is created before requestData, because the response callback and the threads it
     * starts post messages to it.
     */
    private void initData() {

        if (mActivityHandler == null) {
            mActivityHandler = new ActivityHandler(this);
        }


        // Passed unchanged as the "request" form field of the lesson request.
        String data = getIntent().getStringExtra("teacherdata");

        mediaPlayer = new MediaPlayer();

        // Asynchronous: it returns at once, and parsing and player setup happen later on other
        // threads.
        requestData(data);

        StrictMode.ThreadPolicy threadPolicy=new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(threadPolicy);


        // getRealMetrics reports the whole physical display, so the 80/20 split covers the area
        // behind the system bars too.
        DisplayMetrics dm = new DisplayMetrics();//创建了一个DisplayMetrics对象

        //取得窗口属性
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);

        //窗口的宽度
        screenWidth=dm.widthPixels;

        //窗口的高度
        screenHeight=dm.heightPixels;

    }
    // check the directory for pdf to cache
    private void checkDataDir() {
        // downloadImage and loadBackground write into this directory, so it is created before any
        // request is made.
        File dataDir = new File(File.separator + "mnt" + File.separator + "sdcard" + File.separator +
                "ClassroomApp" + File.separator + "Lessons");
        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }
    }
    //给缓存根目录下建立 .nomedia 空文件，屏蔽系统图库和Music的多媒体扫描
    private void checkNoMediaFile() {
        // Any failure is only printed; playback goes on without the marker file.
        try {
            File nomedia = new File(File.separator + "mnt" + File.separator + "sdcard" + File.separator +
                    "ClassroomApp" + File.separator, ".nomedia");
            if (!nomedia.exists()) {
                nomedia.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }





    /**
     * The call is queued on an OkHttp worker thread. On success the body is parsed, then the
     * trace, then the player is prepared on one more thread; on a network failure only a toast is
     * shown. Toasts go through showToast because these callbacks do not run on the main thread.
     */
    private String requestData(String classData) {
        OkHttpClient client = new OkHttpClient();
        client.newCall(buildRequest(classData)).enqueue(new Callback() {


            @Override
            public void onFailure(Call call, IOException e) {

                Log.d(TAG, "fail:e.getLocalizedMessage() = " + e.getLocalizedMessage());
                showToast("网络错误");
            }

            @Override
            public void onResponse(Call call, Response response) {

                try {
                    // Reads the whole response body into one string before parsing.
                    String resource = response.body().string();
                    //解析json的返回值
                    parseResult(resource);
                    //解析traceUrl中的记录

                    parseRecords(traceUrl);

                    // The player is prepared only after parseRecords returns, so timelines and
                    // sortedPageTimes are complete before the first progress tick reads them.
                    new Thread(() -> preparePlayer()).start();

                } catch (Exception e) {
                    e.printStackTrace();
                    // A JSON error or a missing field lands here, and the player is never
                    // prepared, so nothing plays.
                    showToast("数据请求失败");
                }
            }
        });
        return null;
    }

    /**
     * Multipart form with a single "request" field, sent by POST with the token from
     * UserUtils.getToken in the SID header.
     */
    private Request buildRequest(String classData) {
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("request", classData)
                .build();
        return new Request.Builder()
                .url("https://tutoring.example/api/index.php")
                .addHeader("SID", UserUtils.getToken())
                .post(requestBody)
                .build();
    }


    /**
     * title and teacherNick are optional (optString gives an empty string when absent), while
     * trace, audio and timeOffset are required: getString or getInt throws JSONException, which
     * requestData catches before anything plays.
     */
    private void parseResult(String data) throws JSONException {
            JSONObject root = new JSONObject(data);
            JSONObject result = root.getJSONObject("result");
            courseName = result.optString("title");
            teacherNick = result.optString("teacherNick");
            traceUrl = result.getString("trace");
            audioUrl = result.getString("audio");
            timeOffset = result.getInt("timeOffset");
            // For example an audio URL "x.mp3" gives the video URL "x.mp4". timeOffset is then put
            // into timePage as page 0, so findPageForTime finds page 0 for the first second even
            // when no page record comes before it.
            videoUrl = audioUrl.substring(0, audioUrl.length()-1) + "4";
            //先把起始时间映射到第0页
            timePage.put(timeOffset,0);

            notifyDataReady();

    }

//发送一个自定义消息
    private void notifyDataReady() {

        // Message 12 makes the handler write courseName and teacherNick into the header views,
        // which cannot be touched from the OkHttp thread that runs parseResult.
        Message msg = new Message();
        msg.what = 12;
        mActivityHandler.sendMessage(msg);
    }

    /**
     * Runs on its own thread. prepareAsync returns at once and onVideoPrepared follows once the
     * player is ready; when the audio ends, the activity finishes. stopUpdateThread is cleared so
     * the loop started in onVideoPrepared can run.
     */
    private void preparePlayer() {
        try {
                stopUpdateThread = false;


                mediaPlayer.setDataSource(this, Uri.parse(audioUrl));
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(mp -> onVideoPrepared());
                mediaPlayer.setOnCompletionListener(mp -> SpecPlayBackActivity.this.finish());


            } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The audio is started first and is the clock; the VideoView is started separately and follows
     * it through the per-tick seek in handleProgressMessage. The seek bar max is the duration in
     * milliseconds, so seek bar values and audio positions use the same unit.
     */
    private void onVideoPrepared() {
        hideLoading();
        mediaPlayer.start();

        localVideoView.setVideoURI(Uri.parse(videoUrl));
        localVideoView.start();



        int duration = mediaPlayer.getDuration();
        seekBar.setMax(duration);
        totalTime.setText(IntToTimeUtils.stringForTime(duration));

        videoProgressThread = new Thread(new VideoProgressRunnable());
        videoProgressThread.start();


    }
    /**
     * Posts the audio position as message 0 about once a second. It runs until stopUpdateThread is
     * set, mediaPlayer is null or a newer thread replaces it as videoProgressThread.
     */
    private class VideoProgressRunnable implements Runnable {
        @Override
        public void run() {
            try {
                while (null != mediaPlayer && !stopUpdateThread && videoProgressThread == Thread.currentThread()) {
                    //创造一个bundle，也是接受消息的主体，同时发出消息体Message
                    Bundle bundle = new Bundle();
                    bundle.putInt("position", mediaPlayer.getCurrentPosition());
                    // Message 0 carries the position, in milliseconds, to handleProgressMessage on
                    // the main thread.
                    Message msg = new Message();
                    //消息类型0表示播放进度
                    msg.what = 0;

                    //将消息主体放入消息内容
                    msg.setData(bundle);
                    //发送消息
                    mActivityHandler.sendMessage(msg);
                    // Ticks are about a second apart, so one may land two seconds after the last;
                    // drawPage still applies the skipped second because it covers the whole range
                    // (lastTime, time].
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Runs on the main looper and dispatches by message code: 0 progress, 1 one stroke point, 2
     * redo, 3 undo, 4 clear, 6 background, 7 to 11 speed menu selection, 12 header text. The
     * activity is held weakly so a queued message does not keep it in memory.
     */
    private static class ActivityHandler extends Handler {

        private WeakReference<SpecPlayBackActivity> activityRef;

        ActivityHandler(SpecPlayBackActivity activity) {

            activityRef = new WeakReference<>(activity);

        }



        @Override
        public void handleMessage(Message msg) {

            SpecPlayBackActivity activity = activityRef.get();

            switch (msg.what) {
                //根据消息类型分发到对应的方法
                case 0:
                    activity.handleProgressMessage(msg);
                    break;
                case 1:
                    activity.drawPoint(msg);
                    break;
                case 2:
                    activity.redoBoard();
                    break;
                case 3:
                    activity.undoBoard();
                    break;
                case 4:
                    activity.clearBoard();
                    break;
                case 6:
                    activity.handleBackgroundMessage(msg);
                    break;
                case 7:
                    activity.selectSpeed0_8x();
                    break;
                case 8:
                    activity.selectSpeed1x();
                    break;
                case 9:
                    activity.selectSpeed1_25x();
                    break;
                case 10:
                    activity.selectSpeed1_5x();
                    break;
                case 11:
                    activity.selectSpeed2x();
                    break;
                case 12:
                    activity.courseTitle.setText(activity.courseName);
                    activity.teacherName.setText(activity.teacherNick);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * timePage entries in ascending time order, rebuilt at the end of parseRecords and scanned by
     * findPageForTime.
     */
    List<Map.Entry<Integer, Integer>> sortedPageTimes = new ArrayList<>();

    /**
     * Page that parsed records are appended to; it starts at -1, so the first insert creates page
     * 0.
     */
    private int currentPage = -1;
    /**
     * One StringBuilder per page holding that page's newline-joined JSON records, starting with
     * the insert that opened it.
     */
    LinkedList<StringBuilder> pages = new LinkedList<>();
    /**
     * Trace second to the page that became current at that second, from insert and page records at
     * or after timeOffset.
     */
    HashMap<Integer, Integer> timePage = new HashMap<>();
    /**
     * Indexed by page number; each map goes from trace second to the JSONArray of that page's
     * records at that second, kept in trace order by the LinkedHashMap.
     */
    LinkedHashMap<Integer, JSONArray>[] timeLines = new LinkedHashMap[10000];
    //定义chatlineList
    LinkedHashMap<Integer, JSONArray> chatTimeLines = new LinkedHashMap<>();
    /**
     * bg URL of each insert record, stored at the same index as its page in pages.
     */
    LinkedList<String> imageUrls = new LinkedList<>();

    /**
     * Each line of the decompressed trace is one JSON record. insert opens a page, page switches
     * the current page, draw, undo, redo and clear go to the current page, and chat and teacher
     * status go to chatTimeLines. If decompression gives null, nothing is built. buildTimelines
     * adds to timePage, so sortByTime must run after it.
     */
    private void parseRecords(String trace) throws JSONException {
            String unGzipStr = ZipUtils.decompressForGzip(trace);
            if (unGzipStr == null) {
                return;
            }
            String[] records = unGzipStr.split("\n");

            for (int i = 0; i < records.length; i++) {
                JSONObject cur = new JSONObject(records[i]);
                switch (cur.getString("type")) {
                    case "insert":

                        addInsertRecord(String.valueOf(cur));
                        break;
                    case "page":

                        // A page record is kept only when the next record has a different
                        // timestamp: a page at 100 followed by an insert at 100 is dropped, while
                        // one followed by a draw at 101 is kept. A page record on the last line
                        // has no next record and is dropped.
                        if (i < records.length - 1) {
                            JSONObject next = new JSONObject(records[i + 1]);
                            addRecordIfTimeChanged(cur, next);
                        }
                        break;
                    case "statusCaptureDevice":
                    case "teacherIn":
                    case "teacherOut":
                    case "chat":
                        addTimelineEvent(String.valueOf(cur));
                        break;
                    case "draw":
                    case "undo":
                    case "redo":
                    case "clear":
                        appendDrawRecord(String.valueOf(cur));
                        break;
                    default:
                        break;

                }

            }
            buildTimelines(pages);
            downloadAllImages();
            sortedPageTimes = sortByTime(timePage);
    }


    //与下一条记录的时间戳不同时，把翻页记录追加到该页
    private void addRecordIfTimeChanged(JSONObject cur, JSONObject next) throws JSONException {
        Integer page = cur.getInt("page");
        Integer curTime = cur.getInt("timestamp");
        Integer nextTime = next.getInt("timestamp");
        if (!curTime.equals(nextTime)) {
            appendPageRecord(page,String.valueOf(cur));
        }
    }


    /**
     * A single background thread walks imageUrls in order, one download after another.
     */
    private void downloadAllImages() {
        new Thread(this::downloadNextImage).start();
    }

    /**
     * Compared in handleDownloadError to choose whether a failed image is fetched again through
     * DownloadUtils.
     */
    private int downloadSleepRetry = 3;

    /**
     * Each call handles imageUrls[imageIndex], then calls itself for the next index, so the
     * recursion gets one level deeper per URL.
     */
    private void downloadNextImage() {
        try {
            downloadImage();
        } catch (Exception e) {
            handleDownloadError(e);
        }
        imageIndex++; // 这里一定要放在handleDownloadError() 后面，不然出错会缺少一张图
        if (imageIndex < imageUrls.size() - 1) {
            downloadNextImage();
        }
    }

    /**
     * The cache name is the MD5 of the URL plus ".pdf" when the URL ends in .pdf and ".png"
     * otherwise; loadBackground builds the same path, so the two must stay in step. A file that
     * already exists is not downloaded again.
     */
    private void downloadImage() throws Exception {
        String url = imageUrls.get(imageIndex);

        String dir = File.separator + "mnt" + File.separator + "sdcard" + File.separator +
                "ClassroomApp" + File.separator + "Lessons" + File.separator;
        String extension = ".pdf";
        if(!url.endsWith(".pdf")) {
            extension = ".png";
        }
        String imageName = dir + MD5Utils.string2md5(url) + extension;

        File file = new File(imageName);
        if (!file.exists()) {
            //创建一个连接
            URLConnection connection = new URL(url).openConnection();
            // Only the connect timeout is set, at 10 seconds.
            connection.setConnectTimeout(10000);
            //得到输入流
            InputStream is = connection.getInputStream();
            byte[] buffer = new byte[1024];
            int len;
            //构建一个文件输出流
            OutputStream os = new FileOutputStream(imageName);
            //存入到相应的文件位置
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            //进行IO流的关闭操作
            os.close();
            is.close();
        }
    }

    /**
     * While downloadSleepRetry is positive, the same URL is fetched again through
     * DownloadUtils.download; the stack trace is written into a StringWriter.
     */
    private void handleDownloadError(Exception e) {
        if (downloadSleepRetry > 0) {
            DownloadUtils.download(imageUrls.get(imageIndex));
        } else {
            downloadSleepRetry = 3;
        }
        StringWriter sw = new StringWriter();
        PrintWriter ps = new PrintWriter(sw, true);
        e.printStackTrace(ps);
    }


    /**
     * Groups chat and teacher status records by timestamp; records that share a second go into one
     * JSONArray in trace order, and the LinkedHashMap keeps the seconds in the order first seen.
     */
    private void addTimelineEvent(String record) {
        try {
            JSONObject curJson = new JSONObject(record);
            Integer time = curJson.getInt("timestamp");

            if (chatTimeLines.containsKey(time)) {

                JSONArray events = chatTimeLines.get(time);
                events.put(curJson);
                chatTimeLines.put(time, events);
            } else {
                JSONArray events = new JSONArray();
                events.put(curJson);
                chatTimeLines.put(time, events);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-parses each page's records into timeLines[page]. For a page 0 holding an insert at 1000
     * and a draw at 1005, timeLines[0] becomes {1000:[insert], 1005:[draw]} and timePage gets
     * 1000→0 when 1000 ≥ timeOffset. A later page with an entry for the same second overwrites it
     * in timePage.
     */
    private void buildTimelines(LinkedList<StringBuilder> pages) throws JSONException {
        for (int i = 0; i < pages.size(); i++) {
            timeLines[i] = new LinkedHashMap<>();
            String page = pages.get(i).toString();
            String[] records = page.split("\n");
            for (String record : records) {
                JSONObject curJson = new JSONObject(record);
                Integer time = curJson.getInt("timestamp");
                if((curJson.getString("type").equals("insert") || curJson.getString("type").equals("page"))&& time>=timeOffset ) {
                    //如果是page和insert添加到timePage
                    timePage.put(time, i);
                }
                if (timeLines[i].containsKey(time)) {
                    JSONArray events = timeLines[i].get(time);
                    events.put(curJson);
                    timeLines[i].put(time, events);
                } else {
                    JSONArray events = new JSONArray();
                    events.put(curJson);
                    timeLines[i].put(time, events);
                }
            }
        }
    }

    /**
     * Needs an earlier insert or page record, so that currentPage points at an existing page.
     */
    private void appendDrawRecord(String record) {
        StringBuilder pageRecords=pages.get(currentPage);
        pageRecords.append("\n");
        pageRecords.append(record);
        pages.set(currentPage,pageRecords );
    }

    /**
     * The page number comes from the record, and that page must already exist from an earlier
     * insert, or LinkedList.get throws.
     */
    private void appendPageRecord(int page,String record) {
        currentPage = page;
        StringBuilder pageRecords=pages.get(currentPage);
        pageRecords.append("\n");
        pageRecords.append(record);
        pages.set(currentPage, pageRecords);
    }
    /**
     * Returns the page of the last entry whose time is not after the given second, or 0 if none
     * is. With entries {1000→0, 1100→1, 1250→0}: 1120 gives 1, 1300 gives 0, 900 gives 0.
     */
    private int findPageForTime(int time) {
        int bestPage = 0;
        for (Map.Entry<Integer, Integer> mapping : sortedPageTimes) {
            Integer entryTime = mapping.getKey();
            Integer entryPage = mapping.getValue();
            if (time < entryTime) {
                break;
            }
            bestPage = entryPage;
        }
        return bestPage;
    }

    /**
     * LinkedList.add(index, …) inserts rather than replaces, so if a page record had moved
     * currentPage back, the pages after it move up one index; imageUrls gets the same insert, so
     * URL and page indexes stay matched.
     */
    private void addInsertRecord(String record) {

        currentPage++;
        pages.add(currentPage, new StringBuilder(record));
        addImageUrl(currentPage, record);
    }

    private void addImageUrl(int page, String record) {
        try {
            JSONObject cur = new JSONObject(record);
            String url = cur.getString("bg");
            imageUrls.add(page,url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Orders the entries by ascending trace second by subtracting keys.
     */
    private static List sortByTime(HashMap<Integer, Integer> timePage) {
        List<Map.Entry<Integer, Integer>> list = new ArrayList<>(timePage.entrySet());
        Collections.sort(list, (o1, o2) -> o1.getKey() - o2.getKey());
        return list;
    }


    /**
     * Each selectSpeed method runs from handler codes 7 to 11: it sets the label, highlights its
     * own option, greys the other four and closes the menu. The player speed was already changed
     * in setPlaybackSpeed.
     */
    private void selectSpeed2x() {
        doublePlay.setText("2.0x");
        maxSpeed.setTextColor(SELECTED_COLOR);
        normalSpeed.setTextColor(NORMAL_COLOR);
        mediumSpeed.setTextColor(NORMAL_COLOR);
        bigSpeed.setTextColor(NORMAL_COLOR);
        minSpeed.setTextColor(NORMAL_COLOR);
        speedMenu.setVisibility(View.GONE);
    }

    private void selectSpeed1_5x() {
        doublePlay.setText("1.5x");
        bigSpeed.setTextColor(SELECTED_COLOR);
        normalSpeed.setTextColor(NORMAL_COLOR);
        mediumSpeed.setTextColor(NORMAL_COLOR);
        minSpeed.setTextColor(NORMAL_COLOR);
        maxSpeed.setTextColor(NORMAL_COLOR);
        speedMenu.setVisibility(View.GONE);
    }

    private void selectSpeed1_25x() {
        doublePlay.setText("1.25x");
        mediumSpeed.setTextColor(SELECTED_COLOR);
        normalSpeed.setTextColor(NORMAL_COLOR);
        minSpeed.setTextColor(NORMAL_COLOR);
        bigSpeed.setTextColor(NORMAL_COLOR);
        maxSpeed.setTextColor(NORMAL_COLOR);
        speedMenu.setVisibility(View.GONE);
    }

    private void selectSpeed1x() {
        doublePlay.setText("1.0x");
        normalSpeed.setTextColor(SELECTED_COLOR);
        minSpeed.setTextColor(NORMAL_COLOR);
        mediumSpeed.setTextColor(NORMAL_COLOR);
        bigSpeed.setTextColor(NORMAL_COLOR);
        maxSpeed.setTextColor(NORMAL_COLOR);
        speedMenu.setVisibility(View.GONE);
    }

    private void selectSpeed0_8x() {
        doublePlay.setText("0.8x");
        minSpeed.setTextColor(SELECTED_COLOR);
        normalSpeed.setTextColor(NORMAL_COLOR);
        mediumSpeed.setTextColor(NORMAL_COLOR);
        bigSpeed.setTextColor(NORMAL_COLOR);
        maxSpeed.setTextColor(NORMAL_COLOR);
        speedMenu.setVisibility(View.GONE);
    }

    /**
     * Message 6: "updata" true also wipes the board before the new background is shown; a null
     * path shows plain white.
     */
    private void handleBackgroundMessage(Message msg) {
        if(!msg.getData().getBoolean("updata")){
            showBackground(msg.getData().getString("path"));
        }else{
            paletteView.clear();
            paletteView.invalidate();
            showBackground(msg.getData().getString("path"));
        }
    }

    /**
     * Handles message 4, which clear records in the trace post.
     */
    private void clearBoard() {
        paletteView.markErase();
        paletteView.invalidate();
    }

    private void undoBoard() {
        paletteView.undo();
        paletteView.invalidate();
    }

    private void redoBoard() {
        paletteView.redo();
        paletteView.invalidate();
    }

    /**
     * Points of one stroke arrive as consecutive messages, each with its index j and the stroke
     * length l, so replayPoint gets the stroke point by point in order.
     */
    private void drawPoint(Message msg) {
        float x = msg.getData().getFloat("x");
        float y = msg.getData().getFloat("y");
        int index = msg.getData().getInt("j");
        int count = msg.getData().getInt("l");
        String color = msg.getData().getString("color");
        paletteView.replayPoint(x, y, index, count, color);
        paletteView.invalidate();
    }
    /**
     * Audio position of the previous tick, used to tell that playback is not moving.
     */
    private int lastPosition = 0;
    /**
     * While the VideoView plays it is seeked to the audio position on every tick. A tick that
     * repeats the last position only shows the spinner and skips the redraw. Otherwise the seek
     * bar, time label and board move on.
     */
    private void handleProgressMessage(Message msg) {

        int position = msg.getData().getInt("position");
        if(localVideoView.isPlaying()){
            progressBar.setVisibility(View.GONE);
            localVideoView.seekTo(position);
        }

        if(position == lastPosition){
            loadingProgressBar.setVisibility(View.VISIBLE);
        }else {
            loadingProgressBar.setVisibility(View.GONE);
            seekBar.setProgress(position);
            playerTime.setText(IntToTimeUtils.stringForTime(position));


            updateProgress(seekBar.getProgress());
        }
        lastPosition = position;
    }

    /**
     * The PDF view is loaded with swipe and double-tap turned off, so the user cannot page away
     * from the slide.
     */
    private void showBackground(String path) {

        if(path!=null) {
            if(path.endsWith(".png")) {
                backgroundImage.setVisibility(View.VISIBLE);
                pdfView.setVisibility(View.GONE);
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                backgroundImage.setImageBitmap(bitmap);
            } else if (path.endsWith(".pdf")) {
                backgroundImage.setVisibility(View.GONE);
                pdfView.setVisibility(View.VISIBLE);
                File pdf = new File(path);
                pdfView.fromFile(pdf)
                        .defaultPage(1)
                        .enableDoubletap(false)
                        .enableSwipe(false)
                        .load();
            }
        } else {
            backgroundImage.setVisibility(View.VISIBLE);
            pdfView.setVisibility(View.GONE);
            backgroundImage.setImageResource(R.color.white);
        }
    }


    /**
     * Converts a position in milliseconds to a trace second: timeOffset 1000 and progress 65,400
     * give 1065. If 1065 was the last second replayed, nothing is done; otherwise its page is
     * found and drawPage replays from lastTime. The very first second always redraws page 0 with
     * lastTime 0, so it is never skipped as a repeat.
     */
    private void updateProgress(int progress) {
        int time = timeOffset + progress / 1000;
        if (time == timeOffset) {
            drawPage(0, timeOffset, 0);
        } else if (time == lastTime) {

            return; // 去掉重复的秒数

        } else {
            int page = findPageForTime(time);
            drawPage(page, time, lastTime);
        }
        lastTime = time;
    }

    /**
     * Page now on the board; -1 forces the next drawPage to wipe and replay.
     */
    private int currentDrawPage = -1;

    /**
     * since starts as lastTime but falls to Integer.MIN_VALUE after a wipe, so page events are
     * then replayed from the page's start, while chat and status events always use lastTime.
     */
    private void drawPage(int page, int time, int lastTime) {
        int since = lastTime;
        try {
            // A page change (or a seek) wipes the board before the page's strokes are replayed.
            if (page != currentDrawPage) {
                paletteView.clear();
                paletteView.invalidate();
                currentDrawPage = page;
                since = Integer.MIN_VALUE;

            }

            // 处理 (lastTime, time] 区间内的聊天和老师视频状态事件
            for (Map.Entry<Integer, JSONArray> mapping : chatTimeLines.entrySet()) {
            JSONArray events = mapping.getValue();
            int eventTime=mapping.getKey();
            // Chats and camera status use lastTime even after a wipe, so a wipe does not add
            // earlier chats to the list a second time.
            if (eventTime <= time && eventTime > lastTime) {
                    for (int j=0;j<events.length();j++) {
                        JSONObject jsonObject = events.getJSONObject(j);
                        switch (jsonObject.getString("type")) {
                            case "chat":
                                String nickname = jsonObject.getString("nick");
                                String content = jsonObject.getString("message");
                                String studentId = jsonObject.getString("studentId");
                                String teacherId = jsonObject.getString("teacherId");
                                addChatComment(nickname, content, studentId, teacherId);

                                break;
                            // status true hides the camera-off cover, false shows it; teacherIn
                            // and teacherOut always show it.
                            case "statusCaptureDevice":
                                boolean status = jsonObject.getBoolean("status");
                                if (status) {
                                    videoClose.setVisibility(View.GONE);
                                } else {
                                    videoClose.setVisibility(View.VISIBLE);
                                }
                                break;
                            case "teacherIn":
                            case "teacherOut":
                                videoClose.setVisibility(View.VISIBLE);
                                break;
                        }
                    }

                }
    }


      // Applies the page's events in (lastTime, time], in trace order, on top of the board; after a
      // wipe above, every event of the page up to the current second.
      for (Map.Entry<Integer, JSONArray> mapping : timeLines[page].entrySet()) {
            JSONArray events = mapping.getValue();
            int eventTime=mapping.getKey();
        if (eventTime <= time && eventTime > since) {
               applyEvents(events);
       }
      }

    }catch (JSONException e) {
    Log.e("SpecPlayBackActivity", "drawPage" + e.getMessage());
        }
}
    /**
     * Removing the header after it is gone does nothing, so every chat can call this. A full-width
     * colon is added to the nickname.
     */
    private void addChatComment(String nickname, String content, String studentId, String teacherId) {
        commentList.removeHeaderView(headerView);
        CommentCard card = new CommentCard();
        card.setName(nickname + "：");
        card.setContent(content);
        card.setStudentId(studentId);
        card.setTeacherId(teacherId);
        commentAdapter.addComment(card);
    }
    /**
     * Runs on the main thread inside drawPage but posts messages for all drawing, so strokes,
     * undo, redo and clear reach PaletteView after the current message, in the order they were
     * posted.
     */
    private void applyEvents(JSONArray events) throws JSONException {
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = (JSONObject) events.get(i);
            switch (event.getString("type")) {

                case "draw":
                    // 老师画图
                    drawStroke(event);

                    break;
                case "redo":
                    sendRedoMessage();
                    break;
                case "undo":
                    sendUndoMessage();
                    break;
                case "clear":
                    sendClearMessage();
                    break;
      
                case "insert":
                    //切换背景
                    setBackground(event);
                    break;
                default:
                    //如果匹配不到，就啥也不执行
                    break;
            }
        }
    }
    /**
     * The same URL as the last background does nothing. A non-empty URL is downloaded on a new
     * thread and then shown. An empty one posts message 6 with a null path for a white background.
     * lastBackgroundUrl changes at once, before any download finishes.
     */
    private void setBackground(JSONObject event) throws JSONException {
    String backgroundUrl = event.getString("bg");
    if (!backgroundUrl.equals(lastBackgroundUrl)) {
        if (!TextUtils.isEmpty(backgroundUrl)) {
            loadBackground(backgroundUrl, false);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("path", null);
            bundle.putBoolean("updata", false);
            Message msg = new Message();
            msg.what = 6;
            msg.setData(bundle);
         mActivityHandler.sendMessage(msg);
        }
        lastBackgroundUrl = backgroundUrl;
    }
}

    /**
     * Posted, not called directly, so a clear, undo or redo waits in the queue behind the point
     * messages of strokes that came before it in the trace.
     */
    private void sendClearMessage() {
        Message msg = new Message();
        msg.what = 4;
        mActivityHandler.sendMessage(msg);
    }

private void sendUndoMessage() {
    Message msg = new Message();
    msg.what = 3;
    mActivityHandler.sendMessage(msg);
}

private void sendRedoMessage() {
    Message msg = new Message();
    msg.what = 2;
    mActivityHandler.sendMessage(msg);
}

/**
 * path is an array of [x, y] pairs, and each pair becomes its own message 1; a three-point stroke
 * posts three messages with j = 0, 1, 2 and l = 3.
 */
private void drawStroke(JSONObject event) throws JSONException {
    String color = event.getString("color");
    JSONArray strokeArr = event.getJSONArray("path");
    for (int j = 0; j < strokeArr.length(); j++) {
        JSONArray point = strokeArr.getJSONArray(j);
        double px = point.getDouble(0);
        double py = point.getDouble(1);

        Bundle bundle = new Bundle();
        bundle.putFloat("x", (float)px);
        bundle.putFloat("y", (float)py);
        bundle.putInt("j", j);
        bundle.putInt("l", strokeArr.length());
        bundle.putString("color", color);
        Message msg = new Message();
        msg.what = 1;
        msg.setData(bundle);
        mActivityHandler.sendMessage(msg);
    }
}

    private void replayUntil(int page, int currentTime) {
        try {
            for (Map.Entry<Integer, JSONArray> mapping : timeLines[page].entrySet()) {
                Integer time = mapping.getKey();
                JSONArray events = mapping.getValue();
                if (time < currentTime) {
                    applyEvents(events);
                } else {
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Speed options set the speed and post their menu code; the other controls toggle playback,
     * the teacher video cover, the speed menu, or close the screen.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case  R.id.min_speed:
                setPlaybackSpeed(0.8f, 7);
                break;
            case R.id.normal_speed:
                setPlaybackSpeed(1.0f, 8);
                break;
            case R.id.medium_speed:
                setPlaybackSpeed(1.25f, 9);
                break;
            case R.id.big_speed:
                setPlaybackSpeed(1.5f, 10);
                break;
            case R.id.max_speed:
                setPlaybackSpeed(2.0f, 11);
                break;
            case R.id.bt_player:
                togglePlayPause();
                break;
            case R.id.close_teacher_video:
                toggleTeacherVideo();
                break;
            case R.id.double_speed_play:
                showDoubleSpeedMenu();
                break;
            case R.id.my_back_button:
                SpecPlayBackActivity.this.finish();
                break;
            default:
                break;
        }
    }

    /**
     * The audio speed changes only on API 23 and later, where PlaybackParams exist; the menu
     * message is sent in every case. The VideoView keeps its own speed and is pulled back to the
     * audio by the per-tick seek.
     */
    private void setPlaybackSpeed(float speed, int what) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(speed));
        }
        Bundle bundle = new Bundle();
        Message msg = new Message();
        msg.what = what;
        msg.setData(bundle);
        mActivityHandler.sendMessage(msg);
    }

    /**
     * On older versions only a toast appears; the top and bottom bars are hidden either way.
     */
    private void showDoubleSpeedMenu() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            speedMenu.setVisibility(View.VISIBLE);
        } else {
            showToast("您的手机版本过低，暂时不支持倍速播放哦！");
        }
        topLayout.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.GONE);
    }

    /**
     * Only the audio is paused; the progress loop keeps running, so paused ticks repeat a position
     * and handleProgressMessage shows the loading spinner.
     */
    private void togglePlayPause() {
        if (mediaPlayer.isPlaying()) {
           mediaPlayer.pause();
           playPauseController.setImageResource(R.mipmap.btn_playback_play);
        } else {
            mediaPlayer.start();
            playPauseController.setImageResource(R.mipmap.btn_playback_pause);
        }
    }

    /**
     * Works from the flag before it flips: false shows the closed icon and the videoGone cover,
     * true shows the open icon and hides the cover.
     */
    private void toggleTeacherVideo() {

        closeTeacherVideo.setBackground(!closeVideoFlag ? getResources().getDrawable(R.mipmap.teacher_video_close_speci) : getResources().getDrawable(R.mipmap.teacher_video_open_speci));
        videoGone.setVisibility(!closeVideoFlag ? View.VISIBLE : View.GONE);
        videoGone.setLayoutParams(videoLayoutParams);



        closeVideoFlag = !closeVideoFlag;
    }



    /**
     * A press inside the board width, at least 50dp from the top and bottom edges, toggles both
     * bars and the speed menu and cancels the hide timer; a lift anywhere restarts the timer. The
     * event is always passed on to super.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        // 点击画板区域时切换上下控制栏的显示
        if (x < chatLayout.getMeasuredWidth() && y > DimenUtils.dp2px(50F) && y < screenHeight - DimenUtils.dp2px(50F)) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                bottomLayout.setVisibility(bottomLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                speedMenu.setVisibility(View.GONE);
                topLayout.setVisibility(topLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                if(countDownTimer!=null){
                    countDownTimer.cancel();
                }



            }

        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            resetHideTimer();
        }

        return  super.dispatchTouchEvent(event);


    }
    /**
     * The first call creates the timer that hides both bars after HIDE_DELAY; later calls start
     * the same instance again.
     */
    public void resetHideTimer() {

        if (null == countDownTimer) {
            countDownTimer = new CountDownTimer(HIDE_DELAY, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    bottomLayout.setVisibility(View.GONE);
                    topLayout.setVisibility(View.GONE);
                }
            };
            countDownTimer.start();
        } else {
            countDownTimer.start();
        }
    }
    /**
     * Back finishes the activity and ends the process; false is returned for every key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            SpecPlayBackActivity.this.finish();
            System.exit(0);
        }
        return false;
    }
    // 下载背景图片或pdf，完成后通知显示
    public void loadBackground(String url, boolean needClear) {
        new Thread(() -> {
            DownloadUtils.download(url);
            String dir = File.separator + "mnt" + File.separator + "sdcard" + File.separator +
                    "ClassroomApp" + File.separator + "Lessons" + File.separator;
            String extension = ".pdf";
            if(!url.endsWith(".pdf")) {
                extension = ".png";
            }
            String imageName = dir + MD5Utils.string2md5(url) + extension;
            Bundle bundle = new Bundle();
            bundle.putString("path",imageName );
            bundle.putBoolean("updata", needClear);
            Message msg = new Message();
            msg.what = 6;
            msg.setData(bundle);
            mActivityHandler.sendMessage(msg);

        }).start();
    }
    /**
     * Can be called from any thread, because the toast is shown through runOnUiThread.
     */
    public final void showToast(final String msg) {
        runOnUiThread(() -> Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG)
                .show());
    }

    /**
     * Paired with onPause so the analytics agent sees when this screen becomes visible and when it
     * is left.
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


    /**
     * reset leaves the player idle; setting stopUpdateThread ends the progress loop after its
     * current sleep.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mediaPlayer.reset();
        stopUpdateThread=true;
    }

}
