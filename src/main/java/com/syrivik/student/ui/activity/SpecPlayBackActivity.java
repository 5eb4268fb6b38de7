/*
 * Plays back a recorded class: it fetches the lesson record over HTTP and parses its gzip trace of
 * newline-separated JSON events into per-page stroke maps keyed by second and a chat/status map.
 * It then prefetches page backgrounds and plays the audio through a caching proxy alongside the
 * teacher video. A worker thread posts the audio position once a second to the main-thread
 * handler, which turns it into a lesson second, finds the page from the sorted page-start list,
 * and replays the chat and strokes that fall in the new one-second window. Dragging the seek bar
 * instead clears the board and replays everything on the page before the target second. Work done
 * off the main thread reaches the views through numbered handler messages. The layout gives a 16:9
 * board area in the left 80% of the screen and a chat column in the right 20%.
 */
package com.syrivik.student.ui.activity;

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

import com.danikula.videocache.HttpProxyCacheServer;
import com.github.barteksc.pdfviewer.PDFView;
import com.umeng.analytics.MobclickAgent;
import com.syrivik.student.R;
import com.syrivik.student.model.card.CommentCard;
import com.syrivik.student.app.App;
import com.syrivik.student.app.MyApp;
import com.syrivik.student.network.ApiService2;
import com.syrivik.student.utils.AdapterComment;
import com.syrivik.student.utils.DimenUtils;
import com.syrivik.student.utils.DownloadUtils;
import com.syrivik.student.utils.IntToTimeUtils;
import com.syrivik.student.utils.LoginPreferences;
import com.syrivik.student.utils.MD5Utils;
import com.syrivik.student.utils.UserUtils;
import com.syrivik.student.utils.ZipUtils;
import com.syrivik.student.widet.PaletteView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns both the parsed trace state and the views. The parse step fills the maps once from the
 * network callback; after that, the handler reads them while replaying.
 */
public class SpecPlayBackActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TGA = "SpecPlayBackActivity";//日志标签
    //倍速文字颜色
    private static final int colorWhite = 0xffdcdcdc;
    private static final int colorBlue = 0xff0099ff;

    App app;

    //广告
    public CountDownTimer countDownTimer;
    //广告时间
    private final static long advertisingTime = 3000;
    //布局
    private RelativeLayout myTopView;
    private RelativeLayout myBottomView;
    private RelativeLayout chat_view;
    private RelativeLayout.LayoutParams layoutParams;
    //返回键
    private Button myBackBt;
    //白板加载图片
    private ImageView myWhiteBoardLoading;
    //白板加载文案
    private TextView myLoadingText;
    //白板页面
    private ImageView myBackGround;
    /**
     * Replay target for the strokes. Points, undo, redo and erase arrive through handler messages
     * 1 to 5 rather than from touch input.
     */
    private PaletteView mPaletteView;

    //聊天室
    private RelativeLayout myChatRoom;
    private TextView myTeacherName;
    private TextView myCouresTitle;
    //老师关闭and打开按钮
    private ImageView myCloseTeaVideo;
    private LinearLayout mySpeedMenu;
    private TextView mySpeedPlay;
    private TextView minSpeed;
    private TextView normalSpeed;
    private TextView mediumSpeed;
    private TextView bigSpeed;
    private TextView maxSpeed;
    //视频loading
    private ProgressBar videoProgress;
    //关闭老师按钮
    private ImageView myVideoGone;
    //老师是否关闭视频，false：没关；true：关闭
    private Boolean isVideoGone = false;
    //老师是否老师关闭摄像头
    private ImageView vedioClose;
    //聊天
    private ListView comment_list;
    private AdapterComment adapterComment;
    /**
     * Backing list handed to the chat adapter; messages are added through the adapter as their
     * timestamps are reached.
     */
    private List<CommentCard> commentData = new ArrayList<>();
    /**
     * Header row shown in the empty chat list; sendChatMsg removes it when a chat message is
     * shown.
     */
    private View view_more;

    /**
     * One params object shared by the video container and both cover images, so the three views
     * occupy the same box.
     */
    private RelativeLayout.LayoutParams videoParams;
    //播放
    private ImageView myPlayerBt;
    //总时间
    private TextView myTotalTime;
    //播放时间
    private TextView myPlayerTime;
    //seekbar
    private SeekBar seekBar;
    // 播放器
    private MediaPlayer mediaPlayer;
    //音频地址
    private String audioData;
    //开始播放时间
    private int beginTime;
    //视频
    private VideoView container;
    //视频地址
    private String videoData;
    //老师昵称
    private String teacherNick;
    //当前页最后一页页码
    private int endPage;
    //教师课程名称
    private String courseName;
    //轨迹数据
    private String traceData;
    //当前页的url地址
    private String lastPageUrl;
    //上一页最后一个笔画结束的时间
    private int endoperationtime;
    //记录上一页的最后一页页码
    private int lastPage = 0;
    //PDF白板
    private PDFView pdfView;
    //宽
    private int screenWidth;
    //高
    private int screenHeight;
    //开始的时候是否需要等待
    private ProgressBar progressBar;
    /**
     * Board size chosen by setChatViewLayoutParams and passed to PaletteView.setCanvasParams, so
     * stroke coordinates scale to the visible 16:9 area.
     */
    private int testWidth;
    private int testHeight;
    String proxyUrl;
    /**
     * Local caching proxy; the audio is streamed through it so replays can be served from the
     * cache.
     */
    private HttpProxyCacheServer proxy;
    /**
     * Directory that saveMyBitmap writes its temporary JPEG files into.
     */
    private File storageDir;
    //记录当前页
    private int currentPage = -1;
    //每页的操作数据
    LinkedList<StringBuilder> list = new LinkedList<>();
    //存储页面的开始时间
    HashMap<Integer, Integer> pageTime = new HashMap<>();

    /**
     * pageTime entries sorted by ascending second; judgePage relies on this order to find the page
     * in effect at a given time.
     */
    List<Map.Entry<Integer, Integer>> pageTimeList = new ArrayList<Map.Entry<Integer, Integer>>();
    //存储画笔数据
    LinkedHashMap<Integer, JSONArray>[] timemap = new LinkedHashMap[10000];
    //存储聊天数据
    LinkedHashMap<Integer, JSONArray> chatmsgmap = new LinkedHashMap<>();
    //开始记录时间
    private int lastTime = 0;
    //记录重复下载的次数
    private int reDownloadMax = 3;
    //当前下载的课件序号
    int downloadIndex = 0;
    //播放停止
    private boolean isStop;
    /**
     * The progress thread that is currently valid. SeekBarThread keeps looping only while it is
     * this thread, so assigning a new one retires the old loop after its next sleep.
     */
    private Thread seekBarThread;
    /**
     * Position from the previous progress tick. An unchanged value means playback is not
     * advancing, so the spinner is shown.
     */
    private int lastPosition = 0;//为标记点赋值
    //学案图片资源集合
    LinkedList<String> courseWareList = new LinkedList<>();
    //画笔上一页数据
    private int drawLastPage = -1;
    //接口
    protected ApiService2 zdApi = MyApp.zdApi;

    /**
     * The steps run in a fixed order: screen size and the network request come from initData, the
     * views must exist before listeners and layout params are set, and testWidth/testHeight must
     * be computed before they are passed to the canvas.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Creates the lesson directory before anything can write downloaded courseware into it.
        storageDir = initFile();
        mkNoMediaFile();
        // Also starts the asynchronous lesson request, so parsing and playback begin on background
        // threads while the layout is still being built.
        initData();
        setContentView(R.layout.play_back_spec_activity_old);
        initView();
        setListener();
        initListView();
        // Computes testWidth and testHeight, which setCanvasParams reads further down.
        setChatViewLayoutParams();
        setChatRoomLayoutParams();
        setOthersLayoutParams();
        // The canvas gets the 80% board width, the full screen height and the fitted 16:9 size;
        // the meaning of the last argument is defined inside PaletteView.
        PaletteView.setCanvasParams((int) (screenWidth * 0.8), screenHeight, testWidth, testHeight, 2);
    }

    private void initView() {
        //界面布局
        myTopView = findViewById(R.id.top_video_view);
        myBottomView = findViewById(R.id.bottom_video_view);
        chat_view = findViewById(R.id.chat_video_view);
        //返回
        myBackBt = findViewById(R.id.my_back_button);
        //加载图片
        myWhiteBoardLoading = findViewById(R.id.whiteboard_loading);
        //加载文案
        myLoadingText = findViewById(R.id.loading_text);
        //白板页面
        myBackGround = findViewById(R.id.background);
        mPaletteView = findViewById(R.id.palette);
        // Puts the palette in draw mode so the replayed points render as strokes.
        mPaletteView.setMode(PaletteView.DrawMode.DRAW);
        //聊天室
        myChatRoom = findViewById(R.id.chat_room);
        //老师名字
        myTeacherName = findViewById(R.id.teacher_name);
        //课程名字
        myCouresTitle = findViewById(R.id.coures_title);
        //关闭视频按钮
        myCloseTeaVideo = findViewById(R.id.close_teacher_video);
        //倍数
        mySpeedPlay = findViewById(R.id.double_speed_play);
        minSpeed = findViewById(R.id.min_speed);
        normalSpeed = findViewById(R.id.normal_speed);
        mediumSpeed = findViewById(R.id.medium_speed);
        bigSpeed = findViewById(R.id.big_speed);
        maxSpeed = findViewById(R.id.max_speed);
        videoProgress = findViewById(R.id.video_progress);
        myVideoGone = findViewById(R.id.video_gone);
        vedioClose = findViewById(R.id.video_close);
        //聊天
        comment_list = findViewById(R.id.comment_list);
        //播放按钮
        myPlayerBt = findViewById(R.id.bt_player);
        //总时间
        myTotalTime = findViewById(R.id.my_total_time);
        //播放时间
        myPlayerTime = findViewById(R.id.my_player_time);
        //进度条
        seekBar = findViewById(R.id.seekbar);
        //加载本地视频
        container = findViewById(R.id.local_video_view_container);
        //PDF白板
        pdfView = findViewById(R.id.pdfview);
        //转圈等待
        progressBar = findViewById(R.id.progressBar);
        //倍速菜单
        mySpeedMenu = findViewById(R.id.double_speed_menu);
    }

    //给View设置事件
    private void setListener() {
        //返回事件
        myBackBt.setOnClickListener(this);
        //老师视频是否关闭
        myCloseTeaVideo.setOnClickListener(this);
        //倍速
        mySpeedPlay.setOnClickListener(this);
        //0.8倍
        minSpeed.setOnClickListener(this);
        //1倍
        normalSpeed.setOnClickListener(this);
        //1.25倍
        mediumSpeed.setOnClickListener(this);
        //1.5倍
        bigSpeed.setOnClickListener(this);
        //2倍
        maxSpeed.setOnClickListener(this);
        //播放and暂停
        myPlayerBt.setOnClickListener(this);
        //拖动进度条
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the progress thread loop while the user drags, so ticks do not move the
                // thumb back.
                isStop = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mPaletteView.markErase();//单曲清空,防止快进后白板出现上一张的笔迹
                // Passing true makes drawPage redraw every stroke on the target page before the
                // chosen second, instead of only the last second's window.
                drawCurPage(seekBar.getProgress(), true);
                // The seek is in milliseconds, the same unit as the seek bar max set from
                // getDuration.
                mediaPlayer.seekTo(seekBar.getProgress());//重点,关键
                isStop = false;
                //拖动进度条的时候重新开启线程，不然进度条无法跟随音乐一起动了
                seekBarThread = new Thread(new SeekBarThread());
                seekBarThread.start();
            }
        });
    }

    /**
     * Wires the comment adapter to the list and adds the placeholder header that the first chat
     * message removes.
     */
    private void initListView() {
        //聊天数据
        adapterComment = new AdapterComment(getApplicationContext(), commentData);
        comment_list.setAdapter(adapterComment);
        view_more = getLayoutInflater().inflate(R.layout.view_more,null);
        comment_list.addHeaderView(view_more);
    }

    /**
     * 给左侧白板和视频设置布置参数
     */
    private void setChatViewLayoutParams() {
        // Fits a 16:9 box inside 80% of the width and the full height. Example on 2560x1080:
        // 2048/16 = 128 > 1080/9 = 120, so the height is used and the box is 1920x1080. On
        // 2400x1080: 1920/16 = 120 is not greater, so the width is used and the box is 1920x1080.
        if ((screenWidth * 0.8)/16 > (screenHeight/9)) {//以高为基准
            testHeight = screenHeight;
            // screenHeight/9 is integer division, so the width is rounded down to a multiple of
            // 16; 1085 px tall gives 16 * 120 = 1920.
            testWidth = 16 * (screenHeight/9);
            layoutParams = new RelativeLayout.LayoutParams(16 * (screenHeight/9), (screenHeight));
        } else {
            testHeight = (int) (screenWidth * 0.8/16 * 9);
            testWidth = (int) (screenWidth * 0.8);
            layoutParams = new RelativeLayout.LayoutParams((int) (screenWidth * 0.8), (int) (screenWidth * 0.8/16 * 9));
        }
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        chat_view.setLayoutParams(layoutParams);
    }

    /**
     * 给右侧聊天框布局设置参数
     */
    private void setChatRoomLayoutParams() {
        // The chat column takes the remaining 20% of the width at full height, pinned to the end
        // edge so it sits beside the board.
        RelativeLayout.LayoutParams chatRoomParams = new RelativeLayout.LayoutParams((int) (screenWidth * 0.2), screenHeight);
        chatRoomParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        myChatRoom.setLayoutParams(chatRoomParams);
    }

    /**
     * 视频布局参数
     */
    private void setOthersLayoutParams() {
        // A 4:3 box one fifth of the screen wide, e.g. 2400 px wide gives 480x360, placed 70 px
        // below the top.
        this.videoParams = new RelativeLayout.LayoutParams((int) (screenWidth * 0.2), (int) (screenWidth * 0.2/4*3));
        videoParams.topMargin = 70;
        container.setLayoutParams(videoParams);
        myVideoGone.setLayoutParams(videoParams);
        vedioClose.setLayoutParams(videoParams);
    }

    /**
     * Creates the player before the request is sent, because the response callback calls play(),
     * which uses mediaPlayer.
     */
    private void initData() {
        String data = getIntent().getStringExtra("teacherdata");
        mediaPlayer = new MediaPlayer();
        app = (App) getApplication();
        proxy = App.getProxy(this);
        // Returns at once; the response is handled on an OkHttp worker thread.
        postclassdata(data);
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        DisplayMetrics dm = new DisplayMetrics();
        // Real metrics include the system bars, so the sizes are the full physical display, which
        // the layout percentages are based on.
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    /**
     * Returns the lessons directory, creating any missing parent folders first.
     */
    private File initFile() {
        File file = new File("/mnt/sdcard/ClassroomApp/Lessons");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * 创建.nomedia文件，禁止媒体库扫描
     */
    private void mkNoMediaFile() {
        try {
            File nomedia = new File("/mnt/sdcard/ClassroomApp/", ".nomedia");
            if (!nomedia.exists()) {
                nomedia.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the lesson request asynchronously. On success it fills the fields, parses the trace
     * and starts playback on a new thread; the return value is null.
     */
    private String postclassdata(String classdata) {
        OkHttpClient client = new OkHttpClient();
        client.newCall(createRequest(classdata)).enqueue(new okhttp3.Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // Parsing must come after setClassData because it reads traceData and compares
                    // timestamps against beginTime.
                    setClassData(response.body().string());
                    parseJSONWithJSONObject(traceData);
                    // play() runs on its own thread rather than on the OkHttp callback thread.
                    new Thread() {
                        @Override
                        public void run() {
                            play();
                        }
                    }.start();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any JSON, gzip or player setup error in the steps above ends here with a
                    // toast and no playback.
                    showLongToast("数据请求失败");
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // Covers transport failures only; a reply with an error status still goes to
                // onResponse.
                Log.d(TGA, "fail:e.getLocalizedMessage() = " + e.getLocalizedMessage());
                showLongToast("网络错误");
            }
        });
        return null;
    }

    /**
     * Builds a multipart form with a single "request" field holding the intent's teacherdata
     * string, authenticated by the SID header token.
     */
    private Request createRequest(String classdata) {
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("request", classdata)
                .build();
        return new Request.Builder()
                .url("https://api.playback.example:8008/api/index.php")
                .addHeader("SID", UserUtils.getToken())
                .post(requestBody)
                .build();
    }

    /**
     * 赋值老师姓名、课程名称
     *
     * @param data
     */
    private void setClassData(String data) throws JSONException {
            // Every field is required; getString/getInt throw JSONException if a key is missing,
            // which aborts the whole onResponse block.
            JSONObject result = new JSONObject(data).getJSONObject("result");
            courseName = result.getString("title");
            traceData = result.getString("trace");
            audioData = result.getString("audio");
            // timeOffset is the lesson second at which the recording starts; trace timestamps are
            // compared in the same unit.
            beginTime = result.getInt("timeOffset");
            teacherNick = result.getString("teacherNick");
            // The video URL is the audio URL with its last character replaced by '4', e.g.
            // "lesson.mp3" becomes "lesson.mp4".
            videoData = audioData.substring(0, audioData.length() - 1) + "4";
            // Seeds the page table so any time from the recording start onward resolves to page 0
            // until a later page entry applies.
            pageTime.put(beginTime, 0); //存储开始录课的页面后，存入画笔页面数据中
            setData();
    }

    /**
     * Posts message 12 so the title and teacher name are set on the main thread, not the OkHttp
     * thread that parsed them.
     */
    private void setData() {
        Message msgredo = new Message();
        msgredo.what = 12;
        handler.sendMessage(msgredo);
    }

    /**
     * Prepares the audio asynchronously through the cache proxy; the video, seek bar and progress
     * thread start only once the audio is prepared.
     */
    private void play() {
        try {
            isStop = false;
            // The audio is routed through the proxy URL so the cache can fill while it plays; the
            // cache check only logs.
            proxyUrl = proxy.getProxyUrl(audioData, true);
            if (proxy.isCached(audioData)) {
                Log.d(TGA, "cache finish");
            } else {
                Log.d(TGA, "cache undo");
            }
            mediaPlayer.setDataSource(this, Uri.parse(proxyUrl));
            // prepareAsync returns immediately; the listener below handles the prepared state.
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener((mp) -> {
                mediaPlayer.start();
                // The video is played straight from its URL, not through the proxy, and is kept
                // near the audio by the per-second seekTo in handler message 0.
                container.setVideoURI(Uri.parse(videoData));
                container.start();
                int duration = mediaPlayer.getDuration();
                // The seek bar works in milliseconds, the same unit as getCurrentPosition and
                // seekTo.
                seekBar.setMax(duration);
                myTotalTime.setText(IntToTimeUtils.stringForTime(duration));
                // The progress thread is started only now, since getCurrentPosition means nothing
                // before preparation.
                seekBarThread = new Thread(new SeekBarThread());
                seekBarThread.start();
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decompresses the trace and sorts each JSON line into the per-page buffers, the chat map or
     * the courseware list, then builds the timed maps and page table. The step order matters: page
     * indexes are assigned while reading, and the page table is sorted only after updateDoWhat has
     * added its entries.
     */
    private void parseJSONWithJSONObject(String gzipTrace) throws JSONException {
        String content = ZipUtils.decompressForGzip(gzipTrace);
        // Each line must be a complete JSON object; one bad line throws and stops the parse.
        String[] traceLines = content.split("\n");
        for (String line : traceLines) {
            JSONObject record = new JSONObject(line);
            String recordType = record.getString("type");
            switch (recordType) {
                case "chat":
                case "teacherIn":
                case "teacherOut":
                case "statusCaptureDevice":
                    // Chat, teacher enter/leave and camera-status events are kept apart from the
                    // pages so they replay whatever page is shown.
                    updateChatMap(String.valueOf(record));
                    break;
                case "insert":
                    // An insert opens a new page and records its background URL at the same index.
                    insertData(String.valueOf(record));
                    break;
                case "page":
                    // A page record switches the current page to an existing index taken from the
                    // record.
                    updatePage(record.getInt("page"),String.valueOf(record));
                    break;
                case "draw":
                case "clear":
                case "redo":
                case "undo":
                    // Stroke events are appended to whichever page is current. This assumes an
                    // insert came first, since currentPage starts at -1.
                    updateStu(String.valueOf(record));
                    break;
            }
        }
        /*遍历页面操作笔迹与时间关系。存入map集合*/
        updateDoWhat(list);
        /*下载必要的课件资源*/
        downloadAll();
        /*记录url、page对应数据,通过时间准确定位到页码*/
        pageTimeList = sortByKey(pageTime);
    }

    /**
     * 下载所有资源
     */
    private void downloadAll() {
        // With no inserted pages there is nothing to fetch and no thread is started.
        if (courseWareList.isEmpty()) {
            return;
        }
        // Downloads run on a separate thread so parsing and playback start are not held up by
        // network I/O.
        new Thread(this::downloadAllThread).start();
    }

    /**
     * 下载所有课件的子线程
     */
    private void downloadAllThread() {
        // A failed download is reported and retried through the exception handler, then the walk
        // moves on to the next index.
        try {
            writeDownloadFile();
        } catch (Exception e) {
            downloadAllThreadException(e);
        }
        // The shared downloadIndex advances by one after each file, and the method recurses on the
        // same thread for the next one.
        downloadIndex++;
        if (downloadIndex < courseWareList.size() - 1) {
            downloadAllThread();
        }
    }

    /**
     * 下载当前课件到本地
     */
    private void writeDownloadFile() throws Exception {
        // The local name is the MD5 of the URL plus .pdf or .png, the same rule getHttpBitmap
        // uses, so a prefetched file is found later under the same path.
        String urlt = courseWareList.get(downloadIndex);
        String dirName = "/mnt/sdcard/ClassroomApp/Lessons/";
        String filetype = ".pdf";
        if (!urlt.endsWith(".pdf")) {
            filetype = ".png";
        }
        String fileName = dirName + MD5Utils.string2md5(urlt) + filetype;
        File file = new File(fileName);
        // Already downloaded files are skipped, so reopening a lesson reuses them.
        if (!file.exists()) {
            URL url = new URL(urlt);
            URLConnection conn = url.openConnection();
            // Only the connect phase has a 10 s limit; reads use the connection default.
            conn.setConnectTimeout(10000);
            InputStream is = conn.getInputStream();
            // Copies the response in 1 KB chunks straight into the target file.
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
     * 重复下载文件的次数小于最大值时执行
     *
     * @param e
     */
    private void downloadAllThreadException(Exception e) {
        try {
            // Retries the same URL through DownloadUtils while the counter is positive; otherwise
            // the counter is reset to 3.
            if (reDownloadMax > 0) {
                DownloadUtils.download(courseWareList.get(downloadIndex));
            } else {
                reDownloadMax = 3;
            }
            // Formats the full stack trace into a string for the report.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw, true);
            e.printStackTrace(pw);
            JSONObject params = new JSONObject();
            params.put("Exception", sw.getBuffer().toString());
            // Sends the trace under "Exception" through the version-check call. A reply with code
            // 32, 64 or 128 clears the stored login, and any error from the call is ignored.
            zdApi.checkVersion(params).subscribe(result ->
                    {
                        if (result.getCode() == 32 ||
                                result.getCode() == 64 ||
                                result.getCode() == 128) {
                            LoginPreferences.clearLoginInfo();
                        }
                    }, throwable -> {
                    }
            );
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * 视频相关操作存入 map集合中
     *
     * @param s
     */
    private void updateChatMap(String s) {
        // Groups events by timestamp second, so several events in the same second share one
        // JSONArray in arrival order, e.g. two chats at second 130 become [chatA, chatB] under key
        // 130.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(s);
            int time = jsonObject.getInt("timestamp");
            // The LinkedHashMap keeps the first-arrival order of seconds, which drawPage follows
            // when it walks the map.
            if (chatmsgmap.containsKey(time)) {
                JSONArray events = chatmsgmap.get(time);
                events.put(jsonObject);
                chatmsgmap.put(time, events);
            } else {
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(jsonObject);
                chatmsgmap.put(time, jsonArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns each page's newline-joined records into a map from second to that second's events, and
     * records in pageTime the seconds at which a page was inserted or shown.
     */
    private void updateDoWhat(LinkedList<StringBuilder> list) throws JSONException {
        for (int i = 0; i < list.size(); i++) {
            // Index i is the page number, so timemap[i] and list.get(i) describe the same page.
            timemap[i] = new LinkedHashMap<>();
            // Splitting on newline reverses the "\n" joining done in updateStu, updatePage and
            // insertData.
            String[] data = list.get(i).toString().split("\n");
            for (String datum : data) {
                JSONObject jsonObject = new JSONObject(datum);
                int dotime = jsonObject.getInt("timestamp");
                // Page switches before the recording start are not added to pageTime, so seconds
                // before beginTime never map to a page. For example, a page-1 record at second 160
                // with beginTime 100 stores 160 -> 1.
                if ((jsonObject.getString("type").equals("insert") || jsonObject.getString("type").equals("page")) && dotime >= beginTime) {
                    pageTime.put(dotime, i);
                }
                // Events in the same second are put into one array, keeping their trace order.
                if (timemap[i].containsKey(dotime)) {
                    JSONArray events = timemap[i].get(dotime);
                    events.put(jsonObject);
                    timemap[i].put(dotime, events);
                } else {
                    JSONArray events = new JSONArray();
                    events.put(jsonObject);
                    timemap[i].put(dotime, events);
                }
            }
        }
    }

    /**
     * Appends the record to the current page's buffer, newline-separated, and tracks the latest
     * operation time.
     */
    private void updateStu(String s) {
        StringBuilder newstu = list.get(currentPage);
        newstu.append("\n");
        newstu.append(new StringBuffer(s));
        list.set(currentPage, newstu);
        // Only the draw, clear, redo and undo types reach this call, so the timestamp is updated
        // for each of them.
        updateEndTime(s);
    }

    private void updateEndTime(String s) {
        try {
            JSONObject jsonObject = new JSONObject(s);
            String type = jsonObject.getString("type");
            // Teacher enter and leave records are excluded from the end time.
            if (!type.equals("teacherOut") && !type.equals("teacherIn")) {
                endoperationtime = jsonObject.getInt("timestamp");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes an already inserted page current again and logs the switch record into that page's own
     * buffer.
     */
    private void updatePage(int page, String s) {
        currentPage = page;
        endPage = currentPage;
        // list.get throws if the page number was never created by an insert.
        StringBuilder newstu = list.get(currentPage);
        newstu.append("\n");
        newstu.append(new StringBuffer(s));
        list.set(currentPage, newstu);
    }

    /**
     * Returns the page of the last pageTimeList entry whose second is at or before time, or 0 when
     * none is. Example with [(100,0),(160,1),(220,0)]: time 170 gives 1, time 220 gives 0, time 90
     * gives 0.
     */
    private int judgePage(int time) {
        int page = 0;
        for (Map.Entry<Integer, Integer> mapping : pageTimeList) {
            Integer key = mapping.getKey();
            Integer value = mapping.getValue();
            // The list is sorted ascending, so the first entry past time ends the search.
            if (time < key) {
                break;
            }
            page = value;
        }
        return page;
    }

    /**
     * Opens a new page right after the current one and records its background URL under the same
     * index.
     */
    private void insertData(String s) {
        currentPage++;
        endPage = currentPage;
        // LinkedList.add at an index shifts any later pages right, e.g. after switching back to
        // page 0, an insert lands at 1 and the former page 1 becomes 2.
        list.add(currentPage, new StringBuilder(s));
        // courseWareList is inserted at the same index so URLs and page buffers stay aligned.
        updateCourseList(currentPage, s);
    }

    private void updateCourseList(int page, String s) {
        try {
            String url = new JSONObject(s).getString("bg");
            // The bg value is stored as given, including the literal "null" that drawWhiteBoard
            // treats as a blank page.
            courseWareList.add(page, url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据本地地址判断是哪种定义的页面
     * @param path
     */
    private void updateBack(String path) {
        // The file extension chooses the viewer: a PNG is decoded into the image view, a PDF is
        // loaded into the PDF view with double-tap zoom and swiping turned off, and a null path
        // shows a white page; any other extension changes nothing.
        if (path != null) {
            if (path.endsWith(".png")) {
                myBackGround.setVisibility(View.VISIBLE);
                pdfView.setVisibility(View.GONE);
                // The decode runs on the main thread, since this method is reached from handler
                // message 6.
                Bitmap bitmap = BitmapFactory.decodeFile(path, null);
                myBackGround.setImageBitmap(bitmap);
            } else if (path.endsWith(".pdf")) {
                myBackGround.setVisibility(View.GONE);
                pdfView.setVisibility(View.VISIBLE);
                pdfView.fromFile(new File(path))
                        //第几页
                        .defaultPage(1)
                        //禁止双击缩放
                        .enableDoubletap(false)
                        //禁止滑动切换
                        .enableSwipe(false)
                        .load();
            }
        } else {
            // A null path comes from an insert whose bg is "null" and leaves a white sheet.
            myBackGround.setVisibility(View.VISIBLE);
            pdfView.setVisibility(View.GONE);
            myBackGround.setImageResource(R.color.white);
        }
    }

    /**
     * Converts a playback position in ms to a lesson second and replays that second on the
     * matching page. Example: beginTime 100 and position 2500 give 100 + 2 = 102.
     */
    private void drawCurPage(int position, boolean isSeek) {
        // Integer division means the positions 2000 to 2999 all give the same second.
        int currTime = beginTime + (position / 1000);
        int page;
        // At the very start, page 0 is drawn with the window starting at 0, so every event from
        // second 1 up to beginTime falls inside it.
        if (currTime == beginTime) {
            page = 0;
            drawPage(page, beginTime, 0, isSeek);
        } else {
            // Ticks that land in the same second as the last draw are skipped, so no event is
            // replayed twice.
            if (currTime == lastTime) {
                return;
            }
            page = judgePage(currTime);
            drawPage(page, currTime, lastTime, isSeek);
        }
        // The next call's window starts after this second.
        lastTime = currTime;
    }

    /**
     * Replays the chat and status events in the window (lasttime, currtime] and then this page's
     * strokes, clearing the board first when the page changed.
     */
    private void drawPage(int page, int currtime, int lasttime, boolean isSeek) {
        try {
            //避免重复画页面
            boolean newPage = page != drawLastPage;
            // On a page change the old strokes are wiped and drawLastPage is updated, so the
            // pre-recording strokes below are drawn only once per change.
            if (newPage) {
                mPaletteView.clear();
                mPaletteView.invalidate();
                drawLastPage = page;
            }
            //聊天数据
            for (Map.Entry<Integer, JSONArray> entry : chatmsgmap.entrySet()) {
                Integer key = entry.getKey();
                JSONArray value = entry.getValue();
                if (key <= currtime && key > lasttime) {
                    for (int j = 0; j < value.length(); j++) {
                        JSONObject jsonObject = value.getJSONObject(j);
                        String type = jsonObject.getString("type");
                        int typeCode;
                        // Maps the type strings to codes for the switch below; unknown types get
                        // -1 and are ignored.
                        switch (type) {
                            case "chat":
                                typeCode = 0;
                                break;
                            case "statusCaptureDevice":
                                typeCode = 1;
                                break;
                            case "teacherIn":
                                typeCode = 2;
                                break;
                            case "teacherOut":
                                typeCode = 3;
                                break;
                            default:
                                typeCode = -1;
                                break;
                        }
                        switch (typeCode) {
                            case 0:
                                String nick = jsonObject.getString("nick");
                                String stumessage = jsonObject.getString("message");
                                String studentId = jsonObject.getString("studentId");
                                String teacherId = jsonObject.getString("teacherId");
                                sendChatMsg(nick, stumessage, studentId, teacherId);
                                break;
                            case 1:
                                // true means the teacher's camera is on, so the camera-off cover
                                // is hidden.
                                boolean status = jsonObject.getBoolean("status");
                                if (status) {
                                    vedioClose.setVisibility(View.GONE);
                                } else {
                                    vedioClose.setVisibility(View.VISIBLE);
                                }
                                break;
                            // Both teacher enter and teacher leave show the camera-off cover.
                            case 2:
                            case 3:
                                vedioClose.setVisibility(View.VISIBLE);
                                break;
                        }
                    }
                }
            }
            //画笔数据
            for (Map.Entry<Integer, JSONArray> entry : timemap[page].entrySet()) {
                Integer key = entry.getKey();
                JSONArray value = entry.getValue();
                if (!isSeek) {
                    // During normal play, only events in the last second's window are drawn. When
                    // the page has just changed, events from before the recording start are drawn
                    // as well, so strokes made before recording began still appear.
                    if ((key <= currtime && key > lasttime) || (newPage && key < beginTime)) {
                        drawWhiteBoard(value, false);//false代表进正常播放
                    }
                } else { //快进
                    // When seeking, every stroke on the page before the target second is redrawn,
                    // because markErase cleared the board first.
                    if (key < currtime) {
                        drawWhiteBoard(value, false);//画出当前时间之前的白板内容
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends one chat line to the list through the adapter, removing the placeholder header
     * first.
     */
    private void sendChatMsg(String nick, String stumessage, String studentId, String teacherId) {
        comment_list.removeHeaderView(view_more);
        CommentCard comment = new CommentCard();
        // The nickname gets a full-width colon so the name and the message read as one line.
        comment.setName(nick + "：");
        comment.setContent(stumessage);
        comment.setStudentId(studentId);
        comment.setTeacherId(teacherId);
        adapterComment.addComment(comment);
    }

    /**
     * Turns the events of one second into handler messages: one message per point of a stroke,
     * plus redo, undo, erase and background changes. Painting happens later on the main thread, in
     * the order the messages were posted.
     */
    private void drawWhiteBoard(JSONArray events, boolean ispage) throws JSONException {
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = (JSONObject) events.get(i);
            String type = event.getString("type");
            int typeCode = -1;
            // Types without a case keep -1 and are ignored.
            switch (type) {
                case "draw":
                    typeCode = 0;
                    break;
                case "redo":
                    typeCode = 1;
                    break;
                case "undo":
                    typeCode = 2;
                    break;
                case "clear":
                    typeCode = 3;
                    break;
                case "insert":
                    typeCode = 4;
                    break;
            }
            switch (typeCode) {
                case 0:
                    String color = event.getString("color");
                    JSONArray path = event.getJSONArray("path");
                    // Each point becomes its own message, so a stroke is rebuilt one point at a
                    // time by replayPoint.
                    for (int j = 0; j < path.length(); j++) {
                        JSONArray point = path.getJSONArray(j);
                        double x = point.getDouble(0);
                        double y = point.getDouble(1);
                        Message msg = new Message();
                        msg.what = 1;
                        Bundle bundle = new Bundle();
                        bundle.putFloat("x", (float) x);
                        bundle.putFloat("y", (float) y);
                        // The index and total count let the palette tell the first and last points
                        // of a stroke apart from the middle ones.
                        bundle.putInt("j", j);
                        bundle.putInt("l", path.length());
                        bundle.putString("color", color);
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }
                    break;
                case 1:
                    Message msgredo = new Message();
                    msgredo.what = 2;
                    handler.sendMessage(msgredo);
                    break;
                case 2:
                    Message msgundo = new Message();
                    msgundo.what = 3;
                    handler.sendMessage(msgundo);
                    break;
                // A trace "clear" maps to markErase (message 4), not to clear (message 5).
                case 3:
                    Message msgclear = new Message();
                    msgclear.what = 4;
                    handler.sendMessage(msgclear);
                    break;
                case 4:
                    String viewurl = event.getString("bg");
                    // The background is changed only when the URL differs from the one last shown,
                    // so repeated inserts for the same page do not reload it.
                    if (!viewurl.equals(lastPageUrl)) {
                        // The literal text "null" marks a page with no background; it is sent as a
                        // null path, which updateBack turns into a white sheet.
                        if (!viewurl.equals("null")) {
                            getHttpBitmap(viewurl, false);//本条代码保证图片资源的获取
                        } else {
                            Message msginsert = new Message();
                            msginsert.what = 6;
                            Bundle bundle = new Bundle();
                            bundle.putString("path", null);
                            bundle.putBoolean("updata", false);
                            msginsert.setData(bundle);
                            handler.sendMessage(msginsert);
                        }
                        // lastPageUrl is updated even before the download finishes, so the same
                        // URL is not requested twice.
                        lastPageUrl = viewurl;
                    }
                    break;
            }
        }
    }

    /**
     * Redraws the page's strokes in trace order up to, but not including, the given second. The
     * walk stops at the first later second because the seconds are stored in the order they were
     * read.
     */
    private void pageDraw(int page, int time) {
        try {
            for (Map.Entry<Integer, JSONArray> entry : timemap[page].entrySet()) {
                Integer key = entry.getKey();
                JSONArray value = entry.getValue();
                if (key < time) {
                    drawWhiteBoard(value, true);
                } else {
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the back, camera-cover, speed-menu, speed-choice and play/pause buttons.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.my_back_button:
                finish();
                break;
            case R.id.close_teacher_video:
                // isVideoGone is read before it is flipped: when false, the close icon is set and
                // the cover over the teacher video is shown.
                myCloseTeaVideo.setBackground(!isVideoGone ? getResources().getDrawable(R.mipmap.teacher_video_close_speci) : getResources().getDrawable(R.mipmap.teacher_video_open_speci));
                myVideoGone.setVisibility(isVideoGone ? View.GONE : View.VISIBLE);
                myVideoGone.setLayoutParams(videoParams);
                // Flipped last so the next click does the reverse.
                isVideoGone = !isVideoGone;
                break;
            case R.id.double_speed_play:
                // Playback speed needs PlaybackParams, available from API 23, so older devices get
                // a toast instead of the menu.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mySpeedMenu.setVisibility(View.VISIBLE);
                } else {
                    showLongToast("您的手机版本过低，暂时不支持倍速播放哦！");
                }
                // The top and bottom bars are hidden either way, leaving only the menu.
                myTopView.setVisibility(View.GONE);
                myBottomView.setVisibility(View.GONE);
                break;
            case R.id.min_speed:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Only the audio speed changes; the video follows through the per-second
                    // seekTo in handler message 0.
                    mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(0.8f));
                }
                // The label and highlight update through message 7 even on devices where the speed
                // call above is skipped.
                Message minmsg = new Message();
                minmsg.what = 7;
                Bundle minbundle = new Bundle();
                minmsg.setData(minbundle);
                handler.sendMessage(minmsg);
                break;
            case R.id.normal_speed:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(1.0f));
                }
                Message normalmsg = new Message();
                normalmsg.what = 8;
                Bundle normalbundle = new Bundle();
                normalmsg.setData(normalbundle);
                handler.sendMessage(normalmsg);
                break;
            case R.id.medium_speed:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(1.25f));
                }
                Message mediummsg = new Message();
                mediummsg.what = 9;
                Bundle mediumbundle = new Bundle();
                mediummsg.setData(mediumbundle);
                handler.sendMessage(mediummsg);
                break;
            case R.id.big_speed:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(1.5f));
                }
                Message bigmsg = new Message();
                bigmsg.what = 10;
                Bundle bigbundle = new Bundle();
                bigmsg.setData(bigbundle);
                handler.sendMessage(bigmsg);
                break;
            case R.id.max_speed:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(2.0f));
                }
                Message maxmsg = new Message();
                maxmsg.what = 11;
                Bundle maxbundle = new Bundle();
                maxmsg.setData(maxbundle);
                handler.sendMessage(maxmsg);
                break;
            case R.id.bt_player:
                // Toggles play/pause and swaps the icon to show the action the next tap performs.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    myPlayerBt.setImageResource(R.mipmap.btn_playback_play);
                } else {
                    mediaPlayer.start();
                    myPlayerBt.setImageResource(R.mipmap.btn_playback_pause);
                }
                break;
        }
    }

    /**
     * Taps on the board area, outside 50 dp bands at the top and bottom, toggle the control bars;
     * the event is then passed on as normal.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int x = (int) ev.getRawX();
        int y = (int) ev.getRawY();
        // chat_view's measured width limits the hit area to the left board column.
        if (x < chat_view.getMeasuredWidth() && y > DimenUtils.dp2px(50) && y < screenHeight - DimenUtils.dp2px(50)) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                myBottomView.setVisibility(myBottomView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                myTopView.setVisibility(myTopView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                // A pending auto-hide is cancelled so it cannot hide bars that were just shown.
                if(countDownTimer != null){
                    countDownTimer.cancel();
                }
            }
        }
        // Every finger lift, anywhere on screen, restarts the 3-second countdown that hides the
        // bars.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            startAD();//启动广告计时 时间3秒
        }
        return super.dispatchTouchEvent(ev);
    }

    //广告
    public void startAD() {
        // Creates the timer on first use and reuses it after that; start() on a running
        // CountDownTimer restarts its countdown.
        if (countDownTimer == null) {
            countDownTimer = new CountDownTimer(advertisingTime, 1000) {
                public void onTick(long millisUntilFinished) {
                }
                // On expiry the top and bottom bars are hidden; the per-tick callback does
                // nothing.
                public void onFinish() {
                    myBottomView.setVisibility(View.GONE);
                    myTopView.setVisibility(View.GONE);
                }
            };
            countDownTimer.start();
        }else{
            countDownTimer.start();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            // Ends the whole process after finishing, not only this screen.
            System.exit(0);
        }
        // Other keys return false without calling super, so the default key handling is not run
        // for them.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the onPause call below to report the page session to the analytics agent.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // reset() returns the player to its idle state and drops its data source.
        mediaPlayer.reset();
        // Ends the progress thread loop after its current sleep.
        isStop = true;
    }

    /**
     * 根据资源地址，先下载资源，再通过handler传输
     *
     * @param url  地址
     * @param isWho 标志位
     */
    public void getHttpBitmap(String url, boolean isWho) {
        // Downloads on a new thread and then posts message 6 with the local path; isWho becomes
        // the "updata" flag, which makes the handler clear the board before showing the page.
        new Thread(() -> {
            DownloadUtils.download(url);
            String dirName = "/mnt/sdcard/ClassroomApp/Lessons/";
            String filetype = ".pdf";
            if (!url.endsWith(".pdf")) {
                filetype = ".png";
            }
            // Builds the same MD5-plus-extension path that writeDownloadFile uses, so a prefetched
            // file and a fresh download share one name.
            String fileName = dirName + MD5Utils.string2md5(url) + filetype;
            Message msginsert = new Message();
            msginsert.what = 6;
            Bundle bundle = new Bundle();
            bundle.putString("path", fileName);
            bundle.putBoolean("updata", isWho);
            msginsert.setData(bundle);
            handler.sendMessage(msginsert);
        }).start();
    }

    /**
     * Writes the bitmap as a quality-100 JPEG temp file in storageDir. Returns null if the file
     * could not be created, or the file even when a later write step failed.
     */
    public File saveMyBitmap(Bitmap mBitmap) {
        File file = null;
        try {
            // The prefix comes from generateFileName; createTempFile adds a unique suffix, so two
            // saves in the same second do not collide.
            file = File.createTempFile(generateFileName(), ".jpg", storageDir);
            FileOutputStream out = new FileOutputStream(file);
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }

    public static String generateFileName() {
        // The pattern yyyyMMdd_HHmmss uses the device's local time.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return "JPEG_" + timeStamp + "_";
    }

    private static List sortByKey(HashMap<Integer, Integer> k_v) {
        List<Map.Entry<Integer, Integer>> list = new ArrayList<Map.Entry<Integer, Integer>>(k_v.entrySet());
        // Sorts entries by ascending second; the values are lesson seconds, small enough that the
        // subtraction cannot overflow.
        Collections.sort(list, (o1, o2) -> (o1.getKey() - o2.getKey()));

        return list;
    }

    public final void showLongToast(final String msg) {
        // Runs on the UI thread, so it can be called from OkHttp callbacks and worker threads.
        runOnUiThread(() -> Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show());
    }

    /**
     * 播放进度更新线程
     */
    class SeekBarThread implements Runnable {
        @Override
        public void run() {
            // Each loop iteration checks three exit conditions: no player, a stop request (drag or
            // destroy), or a newer thread having replaced this one in seekBarThread.
            while (!(mediaPlayer == null) && !isStop && seekBarThread == Thread.currentThread()) {
                Message mediamsg = new Message();
                mediamsg.what = 0;
                Bundle bundle = new Bundle();
                // The position is in milliseconds and is read on this worker thread, then handed
                // to the main thread in the message.
                bundle.putInt("position", mediaPlayer.getCurrentPosition());
                mediamsg.setData(bundle);
                handler.sendMessage(mediamsg);
                try {
                    // A one-second period, matching the one-second event windows in drawCurPage.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Created during activity construction, so it is bound to the main looper and all view updates
     * posted to it run on the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 0 is the progress tick from SeekBarThread.
            if (msg.what == 0) {
                int position = msg.getData().getInt("position");
                if (container.isPlaying()) {
                    videoProgress.setVisibility(View.GONE);
                    // Keeps the teacher video aligned with the audio once a second, which also
                    // makes it follow audio speed changes.
                    container.seekTo(position);
                }
                // An unchanged position, as when paused or buffering, shows the spinner and skips
                // the drawing.
                if(position == lastPosition){
                    progressBar.setVisibility(View.VISIBLE);
                }else{
                    progressBar.setVisibility(View.GONE);
                    seekBar.setProgress(position);
                    myPlayerTime.setText(IntToTimeUtils.stringForTime(position));
                    // Drawing happens only when the position moved, with the normal one-second
                    // window.
                    drawCurPage(position, false);
                }
                lastPosition = position;
            } else if (msg.what == 1) {
                float x = msg.getData().getFloat("x");
                float y = msg.getData().getFloat("y");
                int pointIndex = msg.getData().getInt("j");
                int pointCount = msg.getData().getInt("l");
                String myColor = msg.getData().getString("color");
                // Passes the point's index and the stroke's point count so the palette can start,
                // extend or finish the path.
                mPaletteView.replayPoint(x, y, pointIndex, pointCount, myColor);
                mPaletteView.invalidate();
            } else if (msg.what == 2) {
                mPaletteView.redo();
                mPaletteView.invalidate();
            } else if (msg.what == 3) {
                mPaletteView.undo();
                mPaletteView.invalidate();
            } else if (msg.what == 4) {
                // Message 4 comes from a trace "clear"; it uses markErase, the same call the seek
                // bar makes before a seek.
                mPaletteView.markErase();
                mPaletteView.invalidate();
            } else if (msg.what == 5) {
                mPaletteView.clear();
                mPaletteView.invalidate();
                int page = msg.getData().getInt("page");
                int time = msg.getData().getInt("timestamp");
                pageDraw(page, time);
            } else if (msg.what == 6) {
                if (!msg.getData().getBoolean("updata")) {
                    updateBack(msg.getData().getString("path"));
                } else {
                    mPaletteView.clear();
                    mPaletteView.invalidate();
                    updateBack(msg.getData().getString("path"));
                }
            }else if(msg.what == 7){
                mySpeedPlay.setText("0.8x");
                minSpeed.setTextColor(colorBlue);
                normalSpeed.setTextColor(colorWhite);
                mediumSpeed.setTextColor(colorWhite);
                bigSpeed.setTextColor(colorWhite);
                maxSpeed.setTextColor(colorWhite);
                mySpeedMenu.setVisibility(View.GONE);
            }else if(msg.what == 8){
                mySpeedPlay.setText("1.0x");
                normalSpeed.setTextColor(colorBlue);
                minSpeed.setTextColor(colorWhite);
                mediumSpeed.setTextColor(colorWhite);
                bigSpeed.setTextColor(colorWhite);
                maxSpeed.setTextColor(colorWhite);
                mySpeedMenu.setVisibility(View.GONE);
            }else if(msg.what == 9){
                mySpeedPlay.setText("1.25x");
                mediumSpeed.setTextColor(colorBlue);
                normalSpeed.setTextColor(colorWhite);
                minSpeed.setTextColor(colorWhite);
                bigSpeed.setTextColor(colorWhite);
                maxSpeed.setTextColor(colorWhite);
                mySpeedMenu.setVisibility(View.GONE);
            }else if(msg.what == 10){
                mySpeedPlay.setText("1.5x");
                bigSpeed.setTextColor(colorBlue);
                normalSpeed.setTextColor(colorWhite);
                mediumSpeed.setTextColor(colorWhite);
                minSpeed.setTextColor(colorWhite);
                maxSpeed.setTextColor(colorWhite);
                mySpeedMenu.setVisibility(View.GONE);
            }else if(msg.what == 11){
                mySpeedPlay.setText("2.0x");
                maxSpeed.setTextColor(colorBlue);
                normalSpeed.setTextColor(colorWhite);
                mediumSpeed.setTextColor(colorWhite);
                bigSpeed.setTextColor(colorWhite);
                minSpeed.setTextColor(colorWhite);
                mySpeedMenu.setVisibility(View.GONE);
            }else if(msg.what == 12){
                myCouresTitle.setText(courseName);
                myTeacherName.setText(teacherNick);
            }
        }
    };
}
