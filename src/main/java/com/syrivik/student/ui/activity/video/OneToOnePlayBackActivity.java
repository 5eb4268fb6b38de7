/*
 * Replays a recorded lesson by playing its audio track while redrawing the teacher's whiteboard
 * strokes and page backgrounds in step with the audio position. On create it posts the lesson
 * request. The network callback parses the response, unpacks the gzipped trace into per-page
 * records grouped by timestamp, starts a background prefetch of page files, and only then prepares
 * the audio, so the page tables are complete before the first poll. Once audio starts, a poller
 * thread posts the position every second. The handler maps it to a lesson second, picks the page
 * from a sorted time-to-page timeline and applies that page's due records. All view changes from
 * worker threads go through PlaybackHandler messages so they run on the main thread.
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.github.barteksc.pdfviewer.PDFView;
import com.umeng.analytics.MobclickAgent;
import com.syrivik.student.R;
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
import java.io.IOException;
import java.lang.ref.WeakReference;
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

/**
 * 一对一回放活动
 */
public class OneToOnePlayBackActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "OnePlayBackActivity";
    //声明控件
    private LinearLayout doubleSpeedMenu;
    private TextView courseTitleView;
    private TextView playerTimeView;
    private RelativeLayout chatVideoView;
    private ImageView backgroundView;
    private ProgressBar progressBar;
    private PlaybackHandler handler;
    private PaletteView paletteView;
    private int screenHeight;
    private RelativeLayout bottomVideoView;
    private RelativeLayout topVideoView;
    private ImageView loadingImage;
    private TextView loadingText;
    private TextView doubleSpeedButton;
    private SeekBar seekBar;
    private ImageView playButton;
    private Button backButton;
    private TextView totalTimeView;
    private TextView minSpeedView;
    private TextView maxSpeedView;
    private TextView bigSpeedView;
    private TextView mediumSpeedView;
    private TextView normalSpeedView;
    private ImageView teacherLeaveImage;
    private PDFView pdfView;
    //定义变量
    private RelativeLayout.LayoutParams videoLayoutParams;
    /**
     * Cursor into pageContents, used while parsing; -1 means no page yet, so the first insert
     * record lands at index 0 and records before it are dropped.
     */
    private int currentPage = -1;
    /**
     * Created with the activity and reused; prepareMedia resets it before setting the audio
     * source.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();
    private String title;
    private String traceData;
    private String audioUrl;
    /**
     * Lesson second at which the audio starts; record timestamps use the same second scale, and
     * the audio position in ms is added to it after division by 1000.
     */
    private int timeOffset;
    /**
     * Background URL last applied, so later insert records with the same URL do not load it again.
     */
    private String currentBackground;
    /**
     * Set to end the position poller loop, both while the seek bar is dragged and on destroy.
     */
    private boolean stopped;
    /**
     * Only the thread stored here keeps polling; replacing it makes any earlier poller exit at its
     * next check.
     */
    private Thread playbackThread;
    /**
     * One builder per page, holding that page's raw JSON records joined by newlines in trace
     * order.
     */
    LinkedList<StringBuilder> pageContents = new LinkedList<>();
    /**
     * Maps a lesson second to the page index shown from then on; parseResult seeds timeOffset to
     * page 0.
     */
    HashMap<Integer, Integer> timeToPage = new HashMap<>();
    /**
     * Per page, records grouped by timestamp in first-seen order; fixed at 1000 slots, so pages
     * past that are never replayed.
     */
    LinkedHashMap<Integer, JSONArray>[] pageActions = new LinkedHashMap[1000];
    LinkedList<String> backgroundUrls = new LinkedList<>();//每一页的背景地址
    /**
     * Lesson second handled by the previous onPlaybackPosition call, and the lower bound for which
     * records are due next.
     */
    private int lastSecond = 0;
    /**
     * Audio position in ms from the previous poll; an unchanged value shows the loading spinner.
     */
    private int lastPosition = 0;
    //定义常量
    private static final int COLOR_SELECTED = 0xFF0099FF;
    private static final int COLOR_UNSELECTED = 0xFFDCDCDC;
    /**
     * Delay in milliseconds before the control bars hide after a touch ends.
     */
    private static long CONTROLS_HIDE_DELAY_MS = 3000;

    /**
     * 回放oneToOne
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // bindViews must run before initData, which resizes chatVideoView, and before
        // bindListeners, which attaches to the bound views; the data folder is created before any
        // download writes into it.
        super.onCreate(savedInstanceState);
        createDataDir();
        createNoMediaFile();
        setContentView(R.layout.paly_back_one_to_one_activity);
        bindViews();
        initData();
        bindListeners();
    }
    /**
     * 1)请求课程数据
     * 2)设置视频和黑板的比例
     *
     */
    private void initData() {
        // Created on the main thread, so every message sent from worker threads is handled on the
        // main looper.
        if (handler == null)
            handler = new PlaybackHandler(this);

        // timeOffset still holds its default 0 here, since parseResult only runs later in the
        // network callback.
        lastSecond = timeOffset;
        String data = getIntent().getStringExtra("teacherdata");
        // Returns at once; the response is handled on an OkHttp worker thread.
        requestClassData(data);

        // Lifts all StrictMode thread checks for the main thread, so disk and network work on it
        // is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);


        //根据当前机器，设置生成的画布分辨率
        int canvasWidth;
        int canvasHeight;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);

        int screenWidth = dm.widthPixels;       // 屏幕宽度
        screenHeight = dm.heightPixels;       // 屏幕高度

        // Fits the largest 16:9 box in the real screen size using integer division: for 2340x1080,
        // 2340/16=146 beats 1080/9=120, giving 120*16=1920 by 1080; for 1080x2340, 67 is not above
        // 260, giving 1080 by 67*9=603.
        if (screenWidth / 16 > screenHeight / 9) {
            canvasWidth = screenHeight / 9 * 16;
            canvasHeight = screenHeight;
            videoLayoutParams = new RelativeLayout.LayoutParams(
                    screenHeight / 9 * 16, screenHeight);
        } else {
            canvasWidth = screenWidth;
            canvasHeight = screenWidth / 16 * 9;
            videoLayoutParams = new RelativeLayout.LayoutParams(
                    screenWidth, screenWidth / 16 * 9);
        }
        videoLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        chatVideoView.setLayoutParams(videoLayoutParams);//设置控件的长宽
        // The palette receives both the full screen size and the 16:9 canvas size computed above.
        PaletteView.setCanvasParams(screenWidth,screenHeight,canvasWidth, canvasHeight, 2);
    }
    /**
     * 监听绑定
     */
    private void bindListeners() {
        playButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        doubleSpeedButton.setOnClickListener(this);
        minSpeedView.setOnClickListener(this);
        normalSpeedView.setOnClickListener(this);
        mediumSpeedView.setOnClickListener(this);
        bigSpeedView.setOnClickListener(this);
        maxSpeedView.setOnClickListener(this);

        //在没有播放完毕前，拖动的过程
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(
                    SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar playerSeekBar) {
                // Ends the running poller loop so position updates do not move the thumb during
                // the drag.
                stopped = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar playerSeekBar) {
                // Progress is in milliseconds because startPlayback sets the maximum to the audio
                // duration. Resetting lastShownPage makes applyPageEvents clear the palette and
                // replay the target page from its start, instead of running only the records after
                // the old second.
                paletteView.markErase();
                lastShownPage = -1;
                onPlaybackPosition(playerSeekBar.getProgress());
                mediaPlayer.seekTo(playerSeekBar.getProgress());

                stopped = false;
                // A new poller is needed because the old one left its loop when stopped was set;
                // if the old one is still sleeping, the identity check in PositionPoller retires
                // it.
                playbackThread = new Thread(new PositionPoller());
                playbackThread.start();
            }
        });
    }

    private void bindViews() {
        seekBar = findViewById(R.id.seekbar);
        playButton = findViewById(R.id.bt_player);
        loadingImage = findViewById(R.id.whiteboard_loading);
        loadingText = findViewById(R.id.loading_text);
        backgroundView = findViewById(R.id.background);
        teacherLeaveImage = findViewById(R.id.my_teacher_leave);
        paletteView = findViewById(R.id.palette_view);
        // The palette starts in draw mode; replayed points reach it through drawPoint.
        paletteView.setMode(PaletteView.DrawMode.DRAW);
        topVideoView = findViewById(R.id.top_video_view);
        bottomVideoView = findViewById(R.id.bottom_video_view);
        backButton = findViewById(R.id.my_back_button);
        totalTimeView = findViewById(R.id.my_total_time);
        doubleSpeedButton = findViewById(R.id.double_speed_play);
        minSpeedView = findViewById(R.id.min_speed);
        normalSpeedView = findViewById(R.id.normal_speed);
        mediumSpeedView = findViewById(R.id.medium_speed);
        bigSpeedView = findViewById(R.id.big_speed);
        maxSpeedView = findViewById(R.id.max_speed);
        pdfView = findViewById(R.id.pdfview);
        doubleSpeedMenu = findViewById(R.id.double_speed_menu);
        courseTitleView = findViewById(R.id.coures_title);

        playerTimeView = findViewById(R.id.my_player_time);
        chatVideoView = findViewById(R.id.chat_video_view);
        backgroundView = findViewById(R.id.background);
        progressBar = findViewById(R.id.progressBar);
    }

    // 创建数据文件夹
    private void createDataDir() {
        // Fixed external-storage folder where downloaded backgrounds are saved under hashed names;
        // mkdirs also creates missing parent folders.
        File dir = new File("/mnt/sdcard/ClassroomApp/Lessons");
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    // 不让相册等应用扫描该目录下的媒体文件
    private void createNoMediaFile() {
        try {
            File file = new File("/mnt/sdcard/ClassroomApp/", ".nomedia");
            if (!file.exists())
                file.createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    // 异步请求视频信息列表
    private void requestClassData(String classData) {
        // Sends the intent's lesson string as the multipart form field request, with the user
        // token in the SID header.
        OkHttpClient httpClient = new OkHttpClient();
        RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("request", classData).build();
        Request request = new Request.Builder().url("https://tutoring.example/api/index.php").addHeader("SID", UserUtils.getToken()).post(requestBody).build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Runs on an OkHttp thread, so the toast goes through showToast, which posts to
                // the UI thread.
                Log.d(TAG, "fail:e.getLocalizedMessage() = " + e.getLocalizedMessage());
                showToast("网络错误");
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Order matters: parseResult fills traceData and audioUrl, parseTeacherData builds
                // the page tables from traceData, and only then is audio prepared. Any JSON
                // failure here skips the remaining steps and shows a toast.
                try {

                    if (response.body() != null) {
                        parseResult(response.body().string());
                    }
                    runOnUiThread(() -> courseTitleView.setText(title));
                    parseTeacherData(traceData);

                    // prepareMedia runs on its own thread; prepareAsync returns at once and
                    // startPlayback follows from the prepared callback.
                    new Thread(() -> prepareMedia()).start();

                } catch (Exception e) {
                    e.printStackTrace();
                    showToast("数据请求失败");
                }
            }
        });
    }

    // traceData解析
    private void parseResult(String json) throws JSONException {
            // Expects a result object with title, trace, audio and timeOffset; a missing key
            // throws and aborts the callback. Mapping timeOffset to page 0 makes the start of the
            // lesson show the first page.
            JSONObject responseObject = new JSONObject(json);
            JSONObject resultObject = responseObject.getJSONObject("result");
            title = resultObject.getString("title");
            traceData = resultObject.getString("trace");
            audioUrl = resultObject.getString("audio");
            timeOffset = resultObject.getInt("timeOffset");
            timeToPage.put(timeOffset, 0);
    }

    //准备多媒体文件
    private void prepareMedia() {
        try {
            // Clears stopped so the poller started after preparation keeps running.
            stopped = false;
            mediaPlayer.reset();
            mediaPlayer.setDataSource(this, Uri.parse(audioUrl));
            mediaPlayer.prepareAsync();

            mediaPlayer.setOnPreparedListener(mp -> startPlayback());
            // Each buffering update places the secondary progress 10 ms past the current progress;
            // the percent argument is not used.
            mediaPlayer.setOnBufferingUpdateListener((mp, percent) -> seekBar.setSecondaryProgress(seekBar.getProgress() + 10));
            // Reaching the end of the audio closes the activity. Returning false from the error
            // listener makes MediaPlayer call the completion listener, so an error closes it too.
            mediaPlayer.setOnCompletionListener(mp -> finish());
            mediaPlayer.setOnErrorListener((mp, what, extra) -> false);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    private void startPlayback() {
        // The duration in ms becomes the seek bar maximum, so progress, seek positions and poll
        // values share millisecond units; from here the poller drives all redrawing.
        mediaPlayer.start();
        loadingImage.setVisibility(View.GONE);
        loadingText.setVisibility(View.GONE);

        int totalTimes = mediaPlayer.getDuration();
        seekBar.setMax(totalTimes);
        totalTimeView.setText(IntToTimeUtils.stringForTime(totalTimes));

        playbackThread = new Thread(new PositionPoller());
        playbackThread.start();
    }
// 处理教学过程数据
    private void parseTeacherData(String trace) throws JSONException {
        //本地解压数据
        // stringbuffer 构成 一个数组 里面每个成分都是一个石板
        String unGzipStr = ZipUtils.decompressForGzip(trace);
        // The trace is gzip text with one JSON record per line. With no output, nothing is parsed
        // and the page tables stay empty, but the callback still prepares the audio.
        if (unGzipStr == null) {
            return;
        }
        String[] lines = unGzipStr.split("\n");
        /*
         * 逐行按类型把记录归入对应的页面。
         * */
        for (int i = 0; i < lines.length; i++) {
            // Each line must be a JSON object with a type; one bad line throws and aborts the rest
            // of the parsing.
            JSONObject jsonObject = new JSONObject(lines[i]);
            String type = jsonObject.getString("type");

            switch (type) {
                // insert opens a new page after the current one; draw, redo, undo, clear,
                // teacherIn and teacherOut join the current page. teacherIn and teacherOut are
                // stored, but applyActions has no case for them, and unknown types are dropped
                // here.
                case "insert":
                    addPage(String.valueOf(jsonObject));
                    break;
                case "draw":
                    appendToPage(String.valueOf(jsonObject));
                    break;
                case "redo":
                    appendToPage(String.valueOf(jsonObject));
                    break;
                case "undo":
                    appendToPage(String.valueOf(jsonObject));
                    break;
                case "clear":
                    appendToPage(String.valueOf(jsonObject));
                    break;
                case "page":
                    // A page record switches the current page only when the next line has a
                    // different timestamp; a page record on the last line is ignored.
                    if (i < lines.length - 1) {
                        JSONObject nextObject = new JSONObject(lines[i + 1]);
                        addPageIfChanged(jsonObject, nextObject);
                    }
                    break;
                case "teacherIn":
                    appendToPage(String.valueOf(jsonObject));
                    break;
                case "teacherOut":
                    appendToPage(String.valueOf(jsonObject));
                    break;
                default:
                    break;
            }
        }

        // Grouping, prefetch and timeline sorting all read the finished pageContents,
        // backgroundUrls and timeToPage, so they come after the loop.
        buildPageActions();
        startDownloadTask();
        pageTimeline = sortTimeline(timeToPage);
    }

    /**
     * Example: a page record for page 2 at second 120 followed by a record at 121 moves the cursor
     * to page 2 and stores itself there; followed by a record at 120, it is skipped and the cursor
     * stays put.
     */
    private void addPageIfChanged(JSONObject jsonObject, JSONObject nextObject) throws JSONException {
        int page, time;
        page = jsonObject.getInt("page");
        time = jsonObject.getInt("timestamp");
        if (time != nextObject.getInt("timestamp")) {
            addPageEvent(page, String.valueOf(jsonObject));
        }

    }

    // 按页面和时间戳整理操作记录
    private void buildPageActions() throws JSONException {
        // Pages beyond the 1000 array slots are never grouped.
        int pageCount = Math.min(pageContents.size(), pageActions.length);
        for (int i = 0; i < pageCount; i++) {
            pageActions[i] = new LinkedHashMap<Integer, JSONArray>();
            // The builders hold newline-joined records, so splitting restores one record per
            // entry.
            String[] data = pageContents.get(i).toString().split("\n");
            for (String line : data) {
                JSONObject jsonObject = new JSONObject(line);
                int doTime = jsonObject.getInt("timestamp");
                switch (jsonObject.getString("type")) {
                    case "insert":
                    case "page":
                        // Each insert or page record marks the second from which this page is
                        // shown; if two pages share a second, the later page index overwrites the
                        // earlier one.
                        timeToPage.put(doTime, i);
                        break;
                    default:
                        break;
                }
                // Records with the same second are kept in one array in trace order. The map keeps
                // seconds in first-seen order, which replayEvents relies on when it stops at the
                // first second not yet reached.
                if (pageActions[i].containsKey(doTime)) {
                    JSONArray actions = pageActions[i].get(doTime);
                    if (actions != null) {
                        actions.put(jsonObject);
                    }
                    pageActions[i].put(doTime, actions);

                } else {
                    JSONArray actions = new JSONArray();
                    actions.put(jsonObject);
                    pageActions[i].put(doTime, actions);
                }
            }
        }
    }

    // 切换到指定页面，并添加到页面
    private void addPageEvent(int page, String data) {
        // An out-of-range page number leaves both the cursor and the record untouched.
        if (page < 0 || page >= pageContents.size()) {
            return;
        }
        currentPage = page;

        appendToPage(data);
    }
    // 将data添加到页面中
    private void appendToPage(String data) {
        // Records that arrive before the first insert, while the cursor is -1, are dropped.
        if (currentPage < 0 || currentPage >= pageContents.size()) {
            return;
        }
        StringBuilder builder = pageContents.get(currentPage);
        builder.append("\n");
        builder.append(data);
        pageContents.set(currentPage, builder);
    }

    //启动线程
    private void startDownloadTask() {
        // Prefetch runs on its own thread so the callback can go on to prepare the audio without
        // waiting for downloads.
        new Thread(() -> downloadBackgrounds()).start();

    }

    //添加下载底层图片
    private void downloadBackgrounds() {
        // Walks backgroundUrls from backgroundIndex by recursion, one URL per call. A file already
        // saved under the MD5 of its URL with .pdf or .png is not fetched again, and
        // loadRemoteFile builds the same name, so replay can use prefetched files.
        if (backgroundIndex < 0 || backgroundIndex >= backgroundUrls.size()) {
            return;
        }
        String dlUrl = backgroundUrls.get(backgroundIndex);
        if (!TextUtils.isEmpty(dlUrl)) {
            String name = "/mnt/sdcard/ClassroomApp/Lessons/" + MD5Utils.string2md5(dlUrl) + (dlUrl.endsWith(".pdf") ? ".pdf" : ".png");
            File file = new File(name);
            if (!file.exists())
                DownloadUtils.download(dlUrl);
        }
        backgroundIndex++;
        if (backgroundIndex < backgroundUrls.size() - 1)
            downloadBackgrounds();
    }

    /**
     * Returns the map's entries ordered by ascending second, as the raw list that becomes
     * pageTimeline.
     */
    private static List sortTimeline(HashMap<Integer, Integer> map) {
        List<Map.Entry<Integer, Integer>> entries = new ArrayList<Map.Entry<Integer, Integer>>(
                map.entrySet());

        Collections.sort(entries, (o1, o2) -> o1.getKey() - o2.getKey());
        return entries;
    }

    List<Map.Entry<Integer, Integer>> pageTimeline = new ArrayList<>();

    /**
     * Returns the page of the last timeline entry at or before second, or 0 before the first
     * entry. With entries 100→0, 250→1 and 400→0, second 300 gives 1, second 400 gives 0 and
     * second 50 gives 0.
     */
    private int pageForTime(int second) {
        int pageIndex = 0;
        for (Map.Entry<Integer, Integer> item : pageTimeline) {
            int time = item.getKey();
            int page = item.getValue();
            if (second < time)
                break;
            pageIndex = page;
        }
        return pageIndex;
    }


    /**
     * Inserts after the cursor rather than at the end: with pages 0 to 2 and the cursor moved back
     * to 1 by a page record, a new insert lands at 2 and shifts the old page 2 to 3. The
     * background URL is inserted at the same index.
     */
    private void addPage(String data) {
        currentPage += 1;
        pageContents.add(currentPage, new StringBuilder(data));
        recordBackground(currentPage, data);
    }


    /**
     * Next backgroundUrls index for downloadBackgrounds, which is the only method that advances
     * it.
     */
    int backgroundIndex = 0;

    /**
     * A record without a bg key throws inside, and then no URL is inserted for that page.
     */
    private void recordBackground(int page, String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            String background = jsonObject.getString("bg");
            backgroundUrls.add(page, background);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    //撤销
    private void undoDrawing() {
        paletteView.undo();
        paletteView.invalidate();
    }
    // 清除面板
    private void clearPalette() {
        // Handles clear records from the trace by marking the palette for erasure, while page
        // changes call clear directly.
        paletteView.markErase();
        paletteView.invalidate();
    }
    //重播到，什么页面。
    private void replayToPage(Message msg) {
        // Redraws a page from scratch: clears the palette, then applies that page's records
        // strictly before the given second.
        paletteView.clear();
        paletteView.invalidate();

        int page = msg.getData().getInt("page");
        int time = msg.getData().getInt("timestamp");
        replayEvents(page, time);

    }

    private void loadBackground(Message msg) {
        // The updata flag wipes the strokes before the new background is shown; applyActions
        // always passes false for it.
        if (!msg.getData().getBoolean("updata")) {
            showBackground(msg.getData().getString("path"));
        } else {
            paletteView.clear();
            paletteView.invalidate();
            showBackground(msg.getData().getString("path"));
        }
    }
    // 设置为最小的速度，并且隐藏
    private void selectMinSpeed() {
        // Only updates the speed labels and closes the menu; the player speed itself is set in
        // setMinSpeed, which posts this message. The four methods below work the same way for
        // their speeds.
        doubleSpeedButton.setText("0.8x");
        minSpeedView.setTextColor(COLOR_SELECTED);
        normalSpeedView.setTextColor(COLOR_UNSELECTED);
        mediumSpeedView.setTextColor(COLOR_UNSELECTED);
        bigSpeedView.setTextColor(COLOR_UNSELECTED);
        maxSpeedView.setTextColor(COLOR_UNSELECTED);
        doubleSpeedMenu.setVisibility(View.GONE);
    }
    // 设置为正常的速度，并且隐藏
    private void selectNormalSpeed() {
        doubleSpeedButton.setText("1.0x");
        normalSpeedView.setTextColor(COLOR_SELECTED);
        minSpeedView.setTextColor(COLOR_UNSELECTED);
        mediumSpeedView.setTextColor(COLOR_UNSELECTED);
        bigSpeedView.setTextColor(COLOR_UNSELECTED);
        maxSpeedView.setTextColor(COLOR_UNSELECTED);
        doubleSpeedMenu.setVisibility(View.GONE);
    }
    // 设置为中等的速度，并且隐藏
    private void selectMediumSpeed() {
        doubleSpeedButton.setText("1.25x");
        mediumSpeedView.setTextColor(COLOR_SELECTED);
        normalSpeedView.setTextColor(COLOR_UNSELECTED);
        minSpeedView.setTextColor(COLOR_UNSELECTED);
        bigSpeedView.setTextColor(COLOR_UNSELECTED);
        maxSpeedView.setTextColor(COLOR_UNSELECTED);
        doubleSpeedMenu.setVisibility(View.GONE);
    }
    // 设置为大的速度，并且隐藏
    private void selectBigSpeed() {
        doubleSpeedButton.setText("1.5x");
        bigSpeedView.setTextColor(COLOR_SELECTED);
        normalSpeedView.setTextColor(COLOR_UNSELECTED);
        mediumSpeedView.setTextColor(COLOR_UNSELECTED);
        minSpeedView.setTextColor(COLOR_UNSELECTED);
        maxSpeedView.setTextColor(COLOR_UNSELECTED);
        doubleSpeedMenu.setVisibility(View.GONE);
    }
    // 设置为最大的速度，并且隐藏
    private void selectMaxSpeed() {
        doubleSpeedButton.setText("2.0x");
        maxSpeedView.setTextColor(COLOR_SELECTED);
        normalSpeedView.setTextColor(COLOR_UNSELECTED);
        mediumSpeedView.setTextColor(COLOR_UNSELECTED);
        bigSpeedView.setTextColor(COLOR_UNSELECTED);
        minSpeedView.setTextColor(COLOR_UNSELECTED);
        doubleSpeedMenu.setVisibility(View.GONE);
    }
    // 重做
    private void redoDrawing() {
        paletteView.redo();
        paletteView.invalidate();
    }
    //画点
    private void drawPoint(Message msg) {
        // The bundle keys come from applyActions: j is the point's index within its path and l is
        // the path's length, so a stroke arrives one point per message, in order.
        float x = msg.getData().getFloat("x");
        float y = msg.getData().getFloat("y");
        int index = msg.getData().getInt("j");
        int count = msg.getData().getInt("l");
        String color = msg.getData().getString("color");
        paletteView.replayPoint(x, y, index, count, color);
        paletteView.invalidate();
    }

    // 更新播放进度，进度未变时显示加载
    private void updateProgress(Message msg) {
        // An unchanged position between polls, as while buffering or paused, shows the spinner.
        // Otherwise the seek bar and clock move, and the board is advanced using a fresh player
        // position instead of the polled one.
        int position = msg.getData().getInt("position");
        if (position == lastPosition)
            progressBar.setVisibility(View.VISIBLE);
        else {
            progressBar.setVisibility(View.GONE);
            seekBar.setProgress(position);
            playerTimeView.setText(IntToTimeUtils.stringForTime(position));
            onPlaybackPosition(mediaPlayer.getCurrentPosition());
        }
        lastPosition = position;
    }
    // 显示背景图片或PDF文档
    private void showBackground(String path) {
        // Chooses the viewer by file extension; a path with neither extension changes nothing, and
        // null shows a plain white background.
        if (path != null) {
            if (path.endsWith(".png")) {
                backgroundView.setVisibility(View.VISIBLE);
                pdfView.setVisibility(View.GONE);
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                backgroundView.setImageBitmap(bitmap);
            } else if (path.endsWith(".pdf")) {
                backgroundView.setVisibility(View.GONE);
                pdfView.setVisibility(View.VISIBLE);
                // PDF backgrounds open through defaultPage(1), with swiping and double tap turned
                // off so touch cannot change the page.
                pdfView.fromFile(new File(path))
                        .defaultPage(1)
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


    /**
     * Converts audio ms to a lesson second: with timeOffset 100 and a position of 65,400 ms,
     * thisSecond is 165. The first second of audio always applies page 0. Later seconds do work
     * only when the second has changed since the previous call, so the one-second poll does not
     * reapply records. lastSecond is updated last, so applyPageEvents can read the previous value.
     */
    private void onPlaybackPosition(final int position) {
        int thisSecond = timeOffset + (position / 1000);
        if (thisSecond == timeOffset) {
            applyPageEvents(0, timeOffset);
        } else if (thisSecond != lastSecond) {
            int page = pageForTime(thisSecond);
            applyPageEvents(page, thisSecond);
        }
        lastSecond = thisSecond;
    }

    /**
     * Page the palette currently shows; -1 forces the next applyPageEvents call to clear and
     * replay.
     */
    private int lastShownPage = -1;

    /**
     * 执行该页面中上次之后、不晚于second的操作；换页（或拖动进度）时先清空画板，再重放该页不晚于second的所有操作
     * @param pageIndex : 页面
     * @param second
     */
    private void applyPageEvents(int pageIndex, int second) {
        JSONArray operations;
        int since = lastSecond;
        try {
            // On a page change, since drops to the minimum, so every record up to second is
            // replayed onto the cleared palette. Otherwise only records in (lastSecond, second]
            // run: with lastSecond 164 and second 165, just the records at 165 run.
            if (pageIndex != lastShownPage) {
                paletteView.clear();
                paletteView.invalidate();
                lastShownPage = pageIndex;
                since = Integer.MIN_VALUE;
            }
            // A page index with no grouped records, such as one past 1000, draws nothing.
            if (pageActions[pageIndex] != null) {

                for (Map.Entry<Integer, JSONArray> entry : pageActions[pageIndex].entrySet()) {
                    int timeStamp = entry.getKey();
                    operations = entry.getValue();
                    if (timeStamp <= second && timeStamp > since) {
                        // applyActions only queues handler messages, so the drawing happens after
                        // this method returns and after the direct clear above.
                        applyActions(operations);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns each record into handler messages: one message 1 per point of a draw path, 2 for redo,
     * 3 for undo, 4 for clear, and a background change for insert. Other types, including page,
     * are skipped.
     */
    private void applyActions(JSONArray actions) throws JSONException {
        for (int k = 0; k < actions.length(); k++) {
            JSONObject action = (JSONObject) actions.get(k);
            String type = action.getString("type");
            int typeIndex = -1;
            switch (type) {
                case "draw":
                    typeIndex = 0;
                    break;
                case "redo":
                    typeIndex = 1;
                    break;
                case "undo":
                    typeIndex = 2;
                    break;
                case "clear":
                    typeIndex = 3;
                    break;
                case "insert":
                    typeIndex = 4;
                    break;
                default:
                    break;
            }
            switch (typeIndex) {
                case 0:
                    String color = action.getString("color");
                    JSONArray points = action.getJSONArray("path");
                    for (int i = 0; i < points.length(); i++) {
                        JSONArray point = points.getJSONArray(i);
                        double x = point.getDouble(0);
                        double y = point.getDouble(1);
                        Bundle bundle = new Bundle();
                        bundle.putFloat("x", (float) x);
                        bundle.putFloat("y", (float) y);
                        bundle.putInt("j", i);
                        bundle.putInt("l", points.length());
                        bundle.putString("color", color);
                        sendWhatWithBundle(1, bundle);
                    }
                    break;
                case 1:
                    sendWhat(2);
                    break;
                case 2:
                    sendWhat(3);
                    break;
                case 3:
                    sendWhat(4);
                    break;
                case 4:
                    // A changed non-empty URL is downloaded on a worker thread and shown when the
                    // download is done; an empty one shows plain white at once. currentBackground
                    // is set immediately, so the same URL in a later record is not requested
                    // again.
                    String backgroundUrl = action.getString("bg");
                    if (!backgroundUrl.equals(currentBackground)) {
                        if (!TextUtils.isEmpty(backgroundUrl)) {
                            loadRemoteFile(backgroundUrl, false);
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putString("path", null);
                            bundle.putBoolean("updata", false);
                            sendWhatWithBundle(6, bundle);
                        }
                        currentBackground = backgroundUrl;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void replayEvents(final int pageIndex, final int second) {
        JSONArray operations;
        try {
            // Stops at the first second that is not below the target; this reaches every earlier
            // record only when the page's seconds were first seen in ascending order.
            for (Map.Entry<Integer, JSONArray> entry : pageActions[pageIndex].entrySet()) {
                int timeStamp = entry.getKey();
                operations = entry.getValue();
                if (timeStamp < second) {
                    applyActions(operations);
                } else {
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // Speed entries change the player first and then post the label update through the
        // handler.
        switch (view.getId()) {
            case R.id.my_back_button:
                finish();
                break;
            case R.id.double_speed_play:
                showSpeedMenu();
                break;
            case R.id.min_speed:
                setMinSpeed();
                break;
            case R.id.normal_speed:
                setNormalSpeed();
                break;
            case R.id.medium_speed:
                setMediumSpeed();
                break;
            case R.id.big_speed:
                setBigSpeed();
                break;
            case R.id.max_speed:
                setMaxSpeed();
                break;
            case R.id.bt_player:
                togglePlay();
                break;

            default:
                break;
        }
    }

    private void setNormalSpeed() {
        // Setting the playback speed needs API 23 (M); on older devices only the menu labels
        // change. The speed methods below follow the same pattern.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(1.0f));
        }
        sendWhat(8);
    }

    private void setMediumSpeed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(1.25f));
        }
        sendWhat(9);
    }

    private void setBigSpeed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(1.5f));
        }
        sendWhat(10);
    }

    private void setMaxSpeed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(2.0f));
        }
        sendWhat(11);
    }

    private void setMinSpeed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(0.8f));
        }
        sendWhat(7);
    }

    private void showSpeedMenu() {
        // Below API 23 the menu stays hidden and a toast explains why; the control bars hide in
        // either case.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            doubleSpeedMenu.setVisibility(View.VISIBLE);
        } else {
            showToast("您的手机版本过低，暂时不支持倍速播放哦！");
        }
        topVideoView.setVisibility(View.GONE);
        bottomVideoView.setVisibility(View.GONE);
    }

    private void togglePlay() {
        // The icon shows what the next tap will do: play while paused, pause while playing.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playButton.setImageResource(R.mipmap.btn_playback_play);
        } else {
            mediaPlayer.start();
            playButton.setImageResource(R.mipmap.btn_playback_pause);
        }
    }
    /**
     * Playback thread
     */
    private class PositionPoller implements Runnable {
        /**
         * Polls about once per second on its own thread and posts the position as message 0. The
         * loop ends when stopped is set, the player field is null, or another thread has replaced
         * this one as playbackThread; an interrupt during the sleep also ends it.
         */
        @Override
        public void run() {
            try {
                while (mediaPlayer != null && !stopped && playbackThread == Thread.currentThread()) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("position", mediaPlayer.getCurrentPosition());
                    sendWhatWithBundle(0, bundle);
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    // 点击视频区域时切换控制栏的显示
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Uses raw screen coordinates. A press inside the video width and outside a 50 dp strip at
        // the top and bottom toggles both bars, hides the speed menu and cancels the hide timer.
        // Any release anywhere restarts the timer, and the event always goes on to super so child
        // views still receive it.
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();

        if (x < chatVideoView.getMeasuredWidth() && y > DimenUtils.dp2px(50)
                && y < screenHeight - DimenUtils.dp2px(50)) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                topVideoView.setVisibility(topVideoView.getVisibility() == View.VISIBLE ? View.GONE
                        : View.VISIBLE);
                doubleSpeedMenu.setVisibility(View.GONE);
                bottomVideoView.setVisibility(bottomVideoView.getVisibility() == View.VISIBLE ? View.GONE
                        : View.VISIBLE);
                if (hideTimer != null)
                    hideTimer.cancel();
            }
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            restartHideTimer();
        }
        return super.dispatchTouchEvent(event);
    }


    public CountDownTimer hideTimer;

    /**
     * One timer is created on first use and reused after that; CountDownTimer.start restarts the
     * full 3000 ms countdown, after which both bars hide. Ticks do nothing.
     */
    public void restartHideTimer() {
        if (hideTimer == null) {
            hideTimer = new CountDownTimer(CONTROLS_HIDE_DELAY_MS, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    topVideoView.setVisibility(View.GONE);
                    bottomVideoView.setVisibility(View.GONE);
                }
            }.start();
        }
        else {
            hideTimer.start();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the activity and then ends the whole process with System.exit(0); any other
        // key returns false without reaching super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            //结束进程
            System.exit(0);
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the start and end of the screen's session to the analytics agent.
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
        // Resets the player and sets stopped so the poller leaves its loop at its next check.
        mediaPlayer.reset();
        stopped = true;
    }



    // 显示toast
    public final void showToast(final String str) {
        // Can be called from any thread; the toast is posted to the UI thread with the application
        // context.
        runOnUiThread(() -> Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG).show());
    }



    // 网络下载线程封装
    public void loadRemoteFile(String url, boolean needClear) {
        // Downloads on a new thread, then posts message 6 with a path built from the URL's MD5 and
        // extension, the same name downloadBackgrounds uses; needClear travels as updata.
        new Thread(() -> {
            DownloadUtils.download(url);
            String path = "/mnt/sdcard/ClassroomApp/Lessons/" + MD5Utils.string2md5(url) + (url.endsWith(".pdf") ? ".pdf" : ".png");
            Bundle bundle = new Bundle();
            bundle.putString("path", path);
            bundle.putBoolean("updata", needClear);
            sendWhatWithBundle(6, bundle);
        }).start();
    }

    private void sendWhat(int number) {
        // Can be called from any thread; PlaybackHandler handles the message on the main thread.
        Message msg = new Message();
        msg.what = number;
        handler.sendMessage(msg);
    }

    private void sendWhatWithBundle(int number, Bundle bundle) {
        Message msg = new Message();
        msg.what = number;
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Holds the activity weakly so queued messages do not keep it alive. Codes: 0 progress, 1
     * point, 2 redo, 3 undo, 4 clear, 5 page replay, 6 background, and 7 to 11 the speed labels
     * for 0.8x, 1.0x, 1.25x, 1.5x and 2.0x.
     */
    private static class PlaybackHandler extends Handler {
        private WeakReference<OneToOnePlayBackActivity> activityRef;

        PlaybackHandler(OneToOnePlayBackActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            OneToOnePlayBackActivity activity = activityRef.get();
            switch (msg.what) {
                case 0:
                    activity.updateProgress(msg);
                    break;
                case 1:
                    activity.drawPoint(msg);
                    break;
                case 2:
                    activity.redoDrawing();
                    break;
                case 3:
                    activity.undoDrawing();
                    break;
                case 4:

                    activity.clearPalette();

                    break;
                case 5:

                    activity.replayToPage(msg);
                    break;
                case 6:
                    activity.loadBackground(msg);
                    break;
                case 7:
                    activity.selectMinSpeed();
                    break;
                case 8:
                    activity.selectNormalSpeed();
                    break;
                case 9:
                    activity.selectMediumSpeed();
                    break;
                case 10:
                    activity.selectBigSpeed();
                    break;
                case 11:
                    activity.selectMaxSpeed();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }
}
