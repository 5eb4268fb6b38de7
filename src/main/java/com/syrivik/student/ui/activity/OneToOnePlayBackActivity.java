/*
 * Plays back a recorded one-to-one lesson: an audio track streamed through a local caching proxy,
 * with whiteboard strokes and courseware backgrounds redrawn in step with the audio position.
 * onCreate sizes a 16:9 area and posts the lesson request. The reply's gzip trace is filed per
 * page into StringBuilders and then into per-page maps of timestamp to event arrays, while a
 * sorted timestamp-to-page list records page changes. Once the MediaPlayer is prepared, a
 * SeekBarThread posts the position each second to the main-thread Handler, which turns it into a
 * trace time, picks the page and replays events into the PaletteView. Seeking stops the polling
 * thread, redraws the target page up to the new time and starts a fresh thread.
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.danikula.videocache.HttpProxyCacheServer;
import com.github.barteksc.pdfviewer.PDFView;
import com.umeng.analytics.MobclickAgent;
import com.syrivik.student.R;
import com.syrivik.student.app.App;
import com.syrivik.student.app.MyApp;
import com.syrivik.student.network.ApiService2;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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

public class OneToOnePlayBackActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Text colours for the speed menu: blue marks the chosen speed and the grey colour the others,
     * applied by handler cases 7 to 11.
     */
    private static final int colorWhite = 0XFFDCDCDC;
    private static final int colorBlue = 0XFF0099FF;
    private static final String TGA = "OnePlayBackActivity";
    private ImageView myPlayerBt;
    private SeekBar seekBar;
    private TextView myLoadingText;
    private ImageView myWhiteBoardLoading;
    private ImageView myBackGround;
    private TextView myPlayerTime;
    private ImageView myTeacherLeave;
    private RelativeLayout.LayoutParams layoutParams;
    private Button myBackBt;
    private PaletteView mPaletteView;
    private RelativeLayout myTopView;
    private RelativeLayout myBottomView;
    private TextView myTotalTime;
    private TextView myCouresTitle;
    private RelativeLayout chat_view;
    private ProgressBar progressBar;
    private PDFView pdfView;
    private TextView mySpeedPlay;
    private LinearLayout mySpeedMenu;
    private MediaPlayer mediaPlayer;
    private TextView minSpeed;
    private TextView normalSpeed;
    private TextView mediumSpeed;
    private TextView bigSpeed;
    private TextView maxSpeed;
    /**
     * Timestamp of the last trace event appended through updatastu, other than teacherIn and
     * teacherOut.
     */
    private int endoperationtime;
    /**
     * Index of the page made current by the latest insert or page record during parsing.
     */
    private int endpage;
    private int lastpagetime;
    /**
     * Local caching proxy from App.getProxy; play() gives the player the proxy URL instead of the
     * audio URL, so the stream is cached while it plays.
     */
    private HttpProxyCacheServer proxy;
    String proxyUrl;
    public CountDownTimer countDownTimer;
    /**
     * Shared with SeekBarThread: true stops its polling loop. It is set on seek start and in
     * onDestroy, and cleared before each new thread starts.
     */
    private boolean isStop;
    /**
     * The one polling thread allowed to run; replacing it makes any older thread drop out of its
     * loop at its next check.
     */
    private Thread seekBarThread;
    private int screenWidth;
    private int screenHeight;
    /**
     * Page receiving trace records during parsing; starts at -1 so the first insert record creates
     * page 0.
     */
    private int currentPage = -1;
    /**
     * Per page, the raw trace lines as newline-joined JSON, indexed like coursewarelist; filled
     * during parsing and consumed by updatadowhat.
     */
    LinkedList<StringBuilder> list = new LinkedList<StringBuilder>();
    /**
     * Maps a trace timestamp to the page that became visible at it. It is seeded with beginTime →
     * 0, then filled with every insert or page event at or after beginTime.
     */
    HashMap<Integer, Integer> pagetime = new HashMap<>();
    /**
     * Per page index, trace events grouped by timestamp in trace order. There is room for 1000
     * pages, so a trace with more fails with an index error in updatadowhat.
     */
    LinkedHashMap<Integer, JSONArray>[] timemap = new LinkedHashMap[1000];
    /**
     * Background URL of each page, taken from the bg field of its insert record; the literal
     * string "null" marks a page with a plain background.
     */
    LinkedList<String> coursewarelist = new LinkedList<String>();
    private int testWidth;
    private int testHeight;
    /**
     * Trace time in seconds of the last drawcurpag step. Events after it and up to the new time
     * are drawn next, so repeated ticks in the same second draw nothing.
     */
    private int lasttime = 0;
    /**
     * While above zero, a failed courseware download is retried through DownloadUtils.download.
     */
    private int redownloadMax = 3;
    /**
     * Milliseconds after the last finger lift before startAD's timer hides the top and bottom
     * bars.
     */
    private static long advertisingTime = 3000;
    private int lastpage = 0;
    /**
     * Player position from the previous poll; an equal position on the next poll shows the loading
     * spinner instead of drawing.
     */
    private int lastposition = 0;
    /**
     * Background URL last applied by an insert event, so replaying the same insert does not reload
     * the background.
     */
    private String lastpageurl;
    File storageDir;
    /**
     * Index into coursewarelist of the next file for downloadallthread; it advances after each
     * attempt, whether or not it failed.
     */
    int downloadIndex = 0;
    /**
     * pagetime's entries sorted by ascending timestamp; judgePage scans it to find the page
     * showing at a given time.
     */
    List<Map.Entry<Integer, Integer>> pagetiemlist = new ArrayList<>();
    /**
     * Page currently drawn on the palette; -1 until the first drawpage, so that call always clears
     * the canvas.
     */
    private int drawlastpage = -1;

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Falls back to the shared API service so the error report in downloadallthread has a
        // client.
        if (zdApi == null) {
            zdApi = MyApp.zdApi;
        }

        // Courseware downloads are stored here. downloadallthread and getHttpBitmap both build
        // paths in this folder, so it must exist before either runs.
        File appRootDir = new File("/mnt/sdcard/ClassroomApp/Lessons");
        if (!appRootDir.exists()) {
            appRootDir.mkdirs();
        }
        mkNoMediaFile();

        // Request body supplied by the caller; sent unchanged as the request form field of the
        // lesson query.
        String data = getIntent().getStringExtra("teacherdata");

        app = (App) getApplication();
        // 此句实现简单缓存
        proxy = App.getProxy(this);
        mediaPlayer = new MediaPlayer();

        setContentView(R.layout.paly_back_one_to_one_activity_old);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {

            // permitAll turns off StrictMode's thread checks, so disk or network work reaching the
            // main thread is not flagged by the policy.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().

                    permitAll().build();

            StrictMode.setThreadPolicy(policy);

        }


        //获取屏幕分辩率

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay()
                .getRealMetrics(dm);
        // Real metrics include the system bar areas, so these are the full display size that the
        // 16:9 area below is fitted into.
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        // beginTime is only set when the lesson reply arrives, so at this point lasttime takes its
        // default of 0.
        lasttime = beginTime;
        //获取控件
        seekBar = findViewById(R.id.seekbar);
        myPlayerBt = findViewById(R.id.bt_player);
        myPlayerBt.setOnClickListener(this);
        // 加载页面
        myWhiteBoardLoading = findViewById(R.id.whiteboard_loading);
        myLoadingText = findViewById(R.id.loading_text);
        // 白板背景
        myBackGround = findViewById(R.id.background);
        // 老师离开界面
        myTeacherLeave = findViewById(R.id.my_teacher_leave);
        // 白板
        mPaletteView = findViewById(R.id.palette);
        mPaletteView.setMode(PaletteView.DrawMode.DRAW);
        myTopView = findViewById(R.id.top_video_view);
        myBottomView = findViewById(R.id.bottom_video_view);
        myBackBt = findViewById(R.id.my_back_button);
        myTotalTime = findViewById(R.id.my_total_time);
        myBackBt.setOnClickListener(this);
        mySpeedPlay = findViewById(R.id.double_speed_play);
        mySpeedPlay.setOnClickListener(this);
        minSpeed = findViewById(R.id.min_speed);
        normalSpeed = findViewById(R.id.normal_speed);
        mediumSpeed = findViewById(R.id.medium_speed);
        bigSpeed = findViewById(R.id.big_speed);
        maxSpeed = findViewById(R.id.max_speed);
        minSpeed.setOnClickListener(this);
        normalSpeed.setOnClickListener(this);
        mediumSpeed.setOnClickListener(this);
        bigSpeed.setOnClickListener(this);
        maxSpeed.setOnClickListener(this);
        mySpeedMenu = findViewById(R.id.double_speed_menu);
        myCouresTitle = findViewById(R.id.coures_title);
        myPlayerTime = findViewById(R.id.my_player_time);
        chat_view = findViewById(R.id.chat_video_view);
        myBackGround = findViewById(R.id.background);
        progressBar = findViewById(R.id.progressBar);

        // Fits the largest 16:9 area using integer division. A 2340x1080 screen gives 146 > 120,
        // so the area is height-bound at 1920x1080. A 1920x1200 screen gives 120 <= 133, so it is
        // width-bound at 1920x1080.
        if(screenWidth/16 > screenHeight/9){
            testWidth = screenHeight/9*16;
            testHeight = screenHeight;


            layoutParams = new RelativeLayout.LayoutParams(
                   screenHeight/9*16,
                    screenHeight);
        }else{

            testWidth = screenWidth;
            testHeight = screenWidth/16*9;

            layoutParams = new RelativeLayout.LayoutParams(
                    screenWidth, screenWidth/16*9);
        }
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        chat_view.setLayoutParams(layoutParams);

        // Passes the palette both the full screen size and the 16:9 area size computed above.
        PaletteView.setCanvasParams(screenWidth,screenHeight,testWidth,testHeight,2);

        pdfView = findViewById(R.id.pdfview);



        //获取课程数据

        postclassdata(data);

        //进度条
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

                // Stops the polling thread so its ticks neither move the bar nor draw while the
                // user drags.
                isStop = true;

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // Marks the canvas erased, then redraws every event on the target page before the
                // target second (isSeek true), and only then moves the player. A new polling
                // thread resumes the ticks, because the old one left its loop when isStop was set.
                mPaletteView.markErase();
                drawcurpag(seekBar.getProgress(),true);

                mediaPlayer.seekTo(seekBar.getProgress());
                isStop = false;
                seekBarThread = new Thread(new SeekBarThread());
                seekBarThread.start();
            }
        });

    }

    private void mkNoMediaFile() {
        File nomedia = new File("/mnt/sdcard/ClassroomApp/", ".nomedia");
        if (!nomedia.exists()) {
            try {
                nomedia.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected ApiService2 zdApi;

    //获取JSON课程信息
    private String postclassdata(String classdata) {
        // Posts the lesson request on OkHttp's worker threads. The callbacks run off the main
        // thread, so UI work goes through runOnUiThread or showLongToast. The method itself always
        // returns null.
        OkHttpClient client = new OkHttpClient();
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("request", classdata)
                .build();
        Request request = new Request.Builder()
                .url("https://api.example:8008/api/index.php")
                .addHeader("SID", UserUtils.getToken())
                .post(requestBody)
                .build();
        // On success the reply is stored, the title shown and the trace parsed, and play() is
        // started on its own thread. A JSON or I/O error only shows a toast, and playback is not
        // started.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                Log.d(TGA, "fail:e.getLocalizedMessage() = " + e.getLocalizedMessage());
                showLongToast("网络错误");
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    setClassData(response.body().string());
                    runOnUiThread(() -> myCouresTitle.setText(courseName));
                    try {
                        parseJSONWithJSONObject(traceData);
                        new Thread() {
                            @Override
                            public void run() {
                                play();
                            }
                        }.start();

                    } catch (JSONException e) {
                        e.printStackTrace();
                        showLongToast("数据请求失败");
                    }

                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    showLongToast("数据请求失败");
                }
            }
        });
        return null;
    }


    App app;

    //音频接收源
    private String audioData;
    private String courseName;
    private String traceData;
    private int beginTime;

    private void setClassData(String data) throws JSONException {
            // Reads title, gzip trace, audio URL and timeOffset from the result object; a missing
            // field throws JSONException back to onResponse. beginTime → page 0 is stored so
            // judgePage yields page 0 from the start of the lesson.
            JSONObject jsonObject = new JSONObject(data);
            JSONObject result = jsonObject.getJSONObject("result");
            courseName = result.getString("title");
            traceData = result.getString("trace");
            audioData = result.getString("audio");
            beginTime = result.getInt("timeOffset");
            pagetime.put(beginTime, 0);
    }

    private void play() {
        // reset returns a reused player to the idle state so setDataSource can be called again.
        mediaPlayer.reset();

        isStop = false;

        try {

            // The proxy URL is used whether or not the file is already cached; the isCached check
            // only logs.
            proxyUrl = proxy.getProxyUrl(audioData, true);		// 1、获得代理地址
            if (proxy.isCached(audioData)) {
                Log.d(TGA, "cache finish");
            } else {
                Log.d(TGA, "cache undo");
            }

            mediaPlayer.setDataSource(this, Uri.parse(proxyUrl));		// 2、直接播放代理地址
            // prepareAsync returns at once. Playback, the seek bar range and the polling thread
            // start only in onPrepared.
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer.start();
                    int duration = mediaPlayer.getDuration();
                    // Duration is in milliseconds, so seek bar progress and every polled position
                    // are milliseconds too.
                    seekBar.setMax(duration);
                    myTotalTime.setText(IntToTimeUtils.stringForTime(duration));
                    seekBarThread = new Thread(new SeekBarThread());
                    seekBarThread.start();
                }
            });
            mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    // Ignores percent: the secondary bar is kept 10 ms ahead of the current
                    // progress.
                    seekBar.setSecondaryProgress(seekBar.getProgress() + 10);// 缓存进度
                }
            });
            mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning false leaves the error unhandled by this listener.
                    return false;
                }
            });

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void parseJSONWithJSONObject(String gzipTrace) throws JSONException {
        // gzipTrace 为 gzip 压缩的轨迹数据
        String traceText = ZipUtils.decompressForGzip(gzipTrace);
        // Each line of the decompressed trace is one JSON record. insert opens a new page, page
        // switches the current page, and drawing and teacher records go to whichever page is
        // current, so the last insert or page record before a record decides its page. Unknown
        // types are dropped.
        String lines[] = traceText.split("\n");
        for (int i = 0; i < lines.length; i++) {
            JSONObject record = new JSONObject(lines[i]);
            String recordType = record.getString("type");
            switch (recordType) {
                case "insert":
                    insertdata(String.valueOf(record));
                    break;
                case "page":
                    int page = record.getInt("page");
                    updatapage(page, String.valueOf(record));
                    break;
                case "draw":
                    updatastu(String.valueOf(record));
                    break;
                case "redo":
                    updatastu(String.valueOf(record));
                    break;
                case "undo":
                    updatastu(String.valueOf(record));
                    break;
                case "clear":
                    updatastu(String.valueOf(record));
                    break;
                case "teacherIn":

                    // 老师进来
                    updatastu(String.valueOf(record));

                    break;
                case "teacherOut":

                    updatastu(String.valueOf(record));

                    break;
                default:
                    break;
            }
        }
        // The per-page maps, the page timeline and the downloads can be built only after every
        // record is filed. Sorting runs last because updatadowhat adds to pagetime.
        updatadowhat(list);


        downloadall();
        pagetiemlist = sortByKey(pagetime);
    }

    private void downloadall() {
        // Starts no thread when there is no courseware to fetch.
        if (coursewarelist.isEmpty()) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                downloadallthread();
            }
        }).start();
    }

    /**
     * 下载壁纸 待优化*/
    private void downloadallthread() {

        // Files are named by the MD5 of the URL plus .pdf, or .png for any URL not ending in .pdf,
        // so getHttpBitmap can find the same file. An existing file is not fetched again.
        String filetype = ".pdf";

        try {
            String urlt = coursewarelist.get(downloadIndex);
            if (!urlt.equals("null")) {

                String dirName = "/mnt/sdcard/ClassroomApp/Lessons/";
                if (!urlt.endsWith(".pdf")) {
                    filetype = ".png";
                }
                String fileName = dirName + MD5Utils.string2md5(urlt) + filetype;
                File file = new File(fileName);
                if (!file.exists()) {


                    // Copies the stream in 1 KB chunks; the 10 s limit applies only to connecting,
                    // not to reading.
                    URL url = new URL(urlt);
                    URLConnection conn = url.openConnection();
                    //设置超时间为10秒
                    conn.setConnectTimeout(10 * 1000);
                    //得到输入流
                    InputStream is = conn.getInputStream();
                    //获取字节数组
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
        } catch (Exception e) {
            // Any failure, including a malformed URL, leads to one DownloadUtils.download call for
            // the same entry and to a report carrying the stack trace.
            if (redownloadMax > 0) {
                DownloadUtils.download(coursewarelist.get(downloadIndex));
            } else redownloadMax = 3;

            //获取异常参数
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw, true);
            e.printStackTrace(pw);

            JSONObject params = new JSONObject();
            try {
                params.put("Exception", sw.getBuffer().toString());
                params.put("platform", "student_android_appver");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            // The report goes through checkVersion with the stack trace and a platform tag. Reply
            // codes 32, 64 or 128 clear the stored login, and errors from the call itself are
            // ignored.
            zdApi.checkVersion(params)
                    .subscribe(result -> {
                        if (result.getCode() == 32
                                || result.getCode() == 64
                                || result.getCode() == 128) {

                            LoginPreferences.clearLoginInfo();
                        }
                    }, throwable -> {
                    });
        }
        // Each call handles entry downloadIndex and recurses for the next, so the stack grows by one frame
        // per entry. Recursion stops once downloadIndex reaches coursewarelist.size() - 1.
        downloadIndex++;
        if (downloadIndex < coursewarelist.size() - 1)
            downloadallthread();
    }


    /**
     * 接收字符串 转 JSON 数据
     * 储存集合 用于快速操作*/
    private void updatadowhat(LinkedList<StringBuilder> list) throws JSONException {
        // For each page, splits its text back into records and files them in timemap[i] under
        // their timestamp, with records sharing a timestamp held in one JSONArray in trace order.
        // Example: two draws at 1065 and an undo at 1070 give 1065 → [draw, draw] and 1070 →
        // [undo].
        for (int i = 0; i < list.size(); i++) {
            timemap[i] = new LinkedHashMap<Integer, JSONArray>();
            StringBuilder tempStu = list.get(i);


            String data[] = tempStu.toString().split("\n");
            for (int q = 0; q < data.length; q++) {
                final JSONObject jsonObject = new JSONObject(data[q]);
                int dotime = jsonObject.getInt("timestamp");


                String type = jsonObject.getString("type");
                // Insert and page records at or after beginTime mark when page i became visible;
                // earlier ones are left out, so beginTime → 0 stays the first entry. A later
                // record with the same timestamp overwrites the page stored for it.
                if ((type.equals("insert") || type.equals("page")) && dotime >= beginTime) {
                    pagetime.put(dotime, i);
                }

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
     * 追加到当前页 保存数据
     * 待优化*/
    private void updatastu(String s) {
        // Appends to the current page's text. The trace must open with an insert, because list.get
        // throws while currentPage is still -1.
        StringBuilder newstu = list.get(currentPage);
        newstu.append("\n");
        newstu.append(new StringBuffer(s));
        list.set(currentPage, newstu);
        updataendtime(s);
    }

    /**
     * 更新操作时间*/
    private void updataendtime(String s) {
        try {
            JSONObject jsonObject = new JSONObject(s);
            String type = jsonObject.getString("type");
            // Teacher presence records do not count as operations, so they never move
            // endoperationtime.
            if (!type.equals("teacherOut") && !type.equals("teacherIn")) {
                endoperationtime = jsonObject.getInt("timestamp");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    private void updatapage(int page, String s) {

        // The page number comes from the record and must be an index created by an earlier insert.
        // The page record itself is appended to that page's text, and drawwhiteboard ignores its
        // type.
        currentPage = page;
        endpage = currentPage;
        StringBuilder newstu = list.get(currentPage);
        newstu.append("\n");
        newstu.append(new StringBuffer(s));
        list.set(currentPage, newstu);
    }

    private int judgePage(int time) {
        // Walks the sorted timeline and keeps the page of the last start not after time; the first
        // later start ends the walk. With 1000 → 0, 1100 → 1, 1250 → 0, time 1200 gives 1, time
        // 1300 gives 0, and any time before 1000 gives 0.
        int i = 0;
        for (Map.Entry<Integer, Integer> mapping : pagetiemlist) {
            Integer startTime = mapping.getKey();
            Integer startPage = mapping.getValue();
            if (time >= startTime) {
                    i = startPage;

            } else {
                return i;
            }

        }
        return i;

    }

    private void insertdata(String s) {
        // The new page goes right after the current one. If a page record had moved back to an
        // earlier page, list.add shifts the later pages up by one index.
        currentPage += 1;
        endpage = currentPage;
        list.add(currentPage, new StringBuilder(s));
        updatacourselist(currentPage, s);
    }

    private void updatacourselist(int page, String s) {
        try {
            JSONObject jsonObject = new JSONObject(s);
            // A missing bg field is only logged, and no URL entry is added for this page.
            String url = jsonObject.getString("bg");
            coursewarelist.add(page, url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void updataback(String path) {
        // Chooses the view by extension: .png is decoded into the image view, and .pdf is loaded
        // into the PDF view with swipe and double tap off. A null path shows a white background,
        // and any other ending changes nothing.
        if (path != null) {
            if (path.endsWith(".png")) {
                myBackGround.setVisibility(View.VISIBLE);
                pdfView.setVisibility(View.GONE);
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                myBackGround.setImageBitmap(bitmap);
            } else if (path.endsWith(".pdf")) {
                myBackGround.setVisibility(View.GONE);
                pdfView.setVisibility(View.VISIBLE);
                File file = new File(path);
                pdfView.fromFile(file)//需要显示的pdf文件
                        .defaultPage(1)//默认显示第几页
                        .enableDoubletap(false)
                        .enableSwipe(false)
                        .load();
            }
        } else {
            myBackGround.setVisibility(View.VISIBLE);
            pdfView.setVisibility(View.GONE);
            myBackGround.setImageResource(R.color.white);
        }
    }

    private void drawcurpag(int position,boolean isSeek) {
        // Converts milliseconds of audio to a trace time in seconds: with beginTime 1000, position
        // 65,400 gives curr 65 and currtime 1065.
        int curr = position / 1000;

        int currtime = curr + beginTime;

        // In the first second the window starts at 0, so page 0 events up to beginTime are drawn
        // regardless of lasttime.
        if (currtime == beginTime) {
            drawpage(0, beginTime, 0,isSeek);
        } else {
            // Polls arrive once a second, so a repeat of the last drawn second is skipped; a seek
            // landing in that same second is skipped as well.
            if (currtime == lasttime) return;
            drawpage(judgePage(currtime), currtime, lasttime,isSeek);

        }
        lasttime = currtime;

    }

    private void drawpage(int page,int currtime,int lasttime,boolean isSeek) {
        // Switching page clears the canvas before drawing; staying on the page adds to what is
        // already there.
        boolean newPage = page != drawlastpage;
        if(newPage) {
            mPaletteView.clear();
            mPaletteView.invalidate();
            drawlastpage = page;
        }
        if(timemap[page] != null){
            for (Map.Entry<Integer, JSONArray> entry : timemap[page].entrySet()) {

                Integer key = entry.getKey();

                JSONArray value = entry.getValue();
                if(!isSeek) {
                    // During normal playback only events in the window (lasttime, currtime] are
                    // drawn, plus, when the page is newly shown, any stamped before beginTime. With
                    // lasttime 1064 and currtime 1065, only key 1065 qualifies among recorded events.
                    if ((key <= currtime && key > lasttime) || (newPage && key < beginTime)) {
                        try {
                            drawwhiteboard(value, false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }else {
                    // A seek draws every event on the page before currtime in trace order,
                    // rebuilding the page's state up to that second. Events stamped exactly
                    // currtime are not part of this pass.
                    if (key < currtime) {
                        try {
                            drawwhiteboard(value, false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        }

    }




    private void drawwhiteboard(JSONArray events,boolean ispage) throws JSONException {
        // Turns each event into Handler messages (1 draw point, 2 redo, 3 undo, 4 clear, 6
        // background) rather than drawing directly. The handler replays them in the order sent,
        // after the current message finishes.
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = (JSONObject) events.get(i);

            String operation = event.getString("type");

            switch (operation) {
                case "draw"://图案绘制

                    String color = event.getString("color");

                    JSONArray path = event.getJSONArray("path");
                    // One message per point, carrying its index j and the path length l alongside
                    // the stroke colour.
                    for (int j = 0; j < path.length(); j++) {
                        JSONArray point = path.getJSONArray(j);
                        double x = point.getDouble(0);
                        double y = point.getDouble(1);
                        // 更新

                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        msg.what = 1;
                        bundle.putFloat("x", (float)x);
                        bundle.putFloat("y", (float)y);
                        bundle.putInt("j", j);
                        bundle.putInt("l", path.length());
                        bundle.putString("color", color);
                        msg.setData(bundle);
                        handler.sendMessage(msg);


                    }

                    break;
                case "redo":
                    Message msgredo = new Message();

                    msgredo.what = 2;
                    handler.sendMessage(msgredo);
                    break;

                case "undo":

                    Message msgundo = new Message();
                    msgundo.what = 3;
                    handler.sendMessage(msgundo);
                    break;

                case "clear":
                    Message msgclear = new Message();
                    msgclear.what = 4;
                    handler.sendMessage(msgclear);


                    break;

                case "insert": {

                    String viewurl = event.getString("bg");

                    // The background changes only when the URL differs from the one last applied.
                    // The literal "null" sends a null path, which updataback shows as white; any
                    // other URL is fetched on a worker thread by getHttpBitmap.
                    if (!viewurl.equals(lastpageurl)) {
                        if (!viewurl.equals("null")) {
                            getHttpBitmap(viewurl,false);
                        } else {
                            Message msginsert = new Message();

                            msginsert.what = 6;
                            Bundle bundle = new Bundle();
                            bundle.putString("path", null);
                            bundle.putBoolean("updata",false);
                            msginsert.setData(bundle);
                            handler.sendMessage(msginsert);

                        }
                        lastpageurl = viewurl;
                    }


                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * 重绘指定页面在 time 之前的操作
     */
    private void pagedraw(int page, int time) {
        // Relies on timemap keeping keys in trace order and stops at the first key not before
        // time; timemap[page] must exist or the loop throws.
        for (Map.Entry<Integer, JSONArray> entry : timemap[page].entrySet()) {

            Integer key = entry.getKey();

            JSONArray value = entry.getValue();
            if (key < time) {
                try {
                    drawwhiteboard(value, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else
                break;

        }

    }

    /**
     * Built on the main thread, so every case below runs there. It carries out all view and
     * palette changes requested by the polling thread, the download thread and the drawing code.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                //获取Bundle中的数据，注意类型和key
                Bundle bundle = msg.getData();
                int position = bundle.getInt("position");

                // A position unchanged since the last poll, as while buffering or paused, shows
                // the spinner and draws nothing. Otherwise the bar, the time label and the
                // whiteboard advance.
                if (position == lastposition) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                    seekBar.setProgress(position);
                    myPlayerTime.setText(IntToTimeUtils.stringForTime(position));
                    drawcurpag(position,false);

                }
                lastposition = position;
            } else if (msg.what == 1) {
                //获取Bundle中的数据，注意类型和key
                Bundle bundle = msg.getData();
                float x = bundle.getFloat("x");
                float y = bundle.getFloat("y");
                int pointIndex = bundle.getInt("j");
                int pointCount = bundle.getInt("l");
                String myColor = bundle.getString("color");
                mPaletteView.replayPoint(x, y, pointIndex, pointCount, myColor);
                mPaletteView.invalidate();
            } else if (msg.what == 2) {
                mPaletteView.redo();
                mPaletteView.invalidate();
            } else if (msg.what == 3) {
                mPaletteView.undo();
                mPaletteView.invalidate();
            } else if (msg.what == 4) {
                // A clear event marks the canvas erased through markErase rather than calling
                // clear.
                mPaletteView.markErase();
                mPaletteView.invalidate();
            }else if (msg.what == 5) {

                // Rebuilds a page from scratch: clears the canvas, then replays every event on the
                // page before the given timestamp.
                mPaletteView.clear();
                mPaletteView.invalidate();

                int page = msg.getData().getInt("page");
                int time = msg.getData().getInt("timestamp");

                pagedraw(page,time);
            }else if (msg.what == 6) {
                // getHttpBitmap passes its isWho argument as updata. True also clears the canvas
                // before the background changes; false keeps the strokes.
                boolean isFirst = msg.getData().getBoolean("updata");
                if (!isFirst) updataback(msg.getData().getString("path"));
                else {
                    mPaletteView.clear();
                    mPaletteView.invalidate();
                    updataback(msg.getData().getString("path"));
                }

            } else if (msg.what == 7) {
                // Cases 7 to 11 match the speed buttons: the chosen label turns blue, the others
                // grey, and the menu closes.
                mySpeedPlay.setText("0.8x");
                minSpeed.setTextColor(colorBlue);
                normalSpeed.setTextColor(colorWhite);
                mediumSpeed.setTextColor(colorWhite);
                bigSpeed.setTextColor(colorWhite);
                maxSpeed.setTextColor(colorWhite);
                mySpeedMenu.setVisibility(View.GONE);

            } else if (msg.what == 8) {
                mySpeedPlay.setText("1.0x");
                normalSpeed.setTextColor(colorBlue);
                minSpeed.setTextColor(colorWhite);
                mediumSpeed.setTextColor(colorWhite);
                bigSpeed.setTextColor(colorWhite);
                maxSpeed.setTextColor(colorWhite);
                mySpeedMenu.setVisibility(View.GONE);
            } else if (msg.what == 9) {
                mySpeedPlay.setText("1.25x");
                mediumSpeed.setTextColor(colorBlue);
                normalSpeed.setTextColor(colorWhite);
                minSpeed.setTextColor(colorWhite);
                bigSpeed.setTextColor(colorWhite);
                maxSpeed.setTextColor(colorWhite);
                mySpeedMenu.setVisibility(View.GONE);

            } else if (msg.what == 10) {
                mySpeedPlay.setText("1.5x");
                bigSpeed.setTextColor(colorBlue);
                normalSpeed.setTextColor(colorWhite);
                mediumSpeed.setTextColor(colorWhite);
                minSpeed.setTextColor(colorWhite);
                maxSpeed.setTextColor(colorWhite);
                mySpeedMenu.setVisibility(View.GONE);
            } else if (msg.what == 11) {
                mySpeedPlay.setText("2.0x");
                maxSpeed.setTextColor(colorBlue);
                normalSpeed.setTextColor(colorWhite);
                mediumSpeed.setTextColor(colorWhite);
                bigSpeed.setTextColor(colorWhite);
                minSpeed.setTextColor(colorWhite);
                mySpeedMenu.setVisibility(View.GONE);


            }
        }
    };

    @Override
    public void onClick(View v) {
        //获取Message
        Message normalmsg;
        Bundle normalbundle;
        switch (v.getId()) {
            case R.id.bt_player:
                // Toggles on the player's actual state and sets the button icon to the opposite
                // action.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    myPlayerBt.setImageResource(R.mipmap.btn_playback_play);
                } else {
                    mediaPlayer.start();
                    myPlayerBt.setImageResource(R.mipmap.btn_playback_pause);
                }
                break;

            case R.id.double_speed_play:
                // Playback speed needs setPlaybackParams, which exists from Android M on. Older
                // devices get a toast instead of the menu, and the bars are hidden either way.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    mySpeedMenu.setVisibility(View.VISIBLE);
                }else showLongToast("您的手机版本过低，暂时不支持倍速播放哦！");
                myTopView.setVisibility(View.GONE);
                myBottomView.setVisibility(View.GONE);
                break;

            case R.id.min_speed:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    // On older versions the speed stays unchanged, though the message below still
                    // updates the labels.
                    mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(0.8f));
                }
                normalmsg = new Message();
                normalmsg.what = 7;
                normalbundle = new Bundle();
                normalmsg.setData(normalbundle);
                handler.sendMessage(normalmsg);
                break;

            case R.id.normal_speed:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(1.0f));
                }
                normalmsg = new Message();
                normalmsg.what = 8;
                normalbundle = new Bundle();
                normalmsg.setData(normalbundle);
                handler.sendMessage(normalmsg);
                break;

            case R.id.medium_speed:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(1.25f));
                }
                normalmsg = new Message();
                normalmsg.what = 9;
                normalbundle = new Bundle();
                normalmsg.setData(normalbundle);
                handler.sendMessage(normalmsg);
                break;

            case R.id.big_speed:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(1.5f));
                }
                normalmsg = new Message();
                normalmsg.what = 10;
                normalbundle = new Bundle();
                normalmsg.setData(normalbundle);
                handler.sendMessage(normalmsg);
                break;

            case R.id.max_speed:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(2.0f));
                }
                normalmsg = new Message();
                normalmsg.what = 11;
                normalbundle = new Bundle();
                normalmsg.setData(normalbundle);
                handler.sendMessage(normalmsg);
                break;
            case R.id.my_back_button:
                OneToOnePlayBackActivity.this.finish();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent evt) {
        // Touches between the 50 dp bands at the top and bottom of the screen toggle both bars. If
        // dp2px(50) is 150, a 1080 px tall screen accepts y from 151 to 929.
        int x = (int) evt.getRawX();
        int y = (int) evt.getRawY();
        if (y > DimenUtils.dp2px(50.0F) && y < screenHeight - DimenUtils.dp2px(50.0F)) {
            if (evt.getAction() == MotionEvent.ACTION_DOWN) {
                myTopView.setVisibility(myTopView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                myBottomView.setVisibility(myBottomView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                if(countDownTimer != null)countDownTimer.cancel();
            }


        }
        // Every finger lift, inside the band or not, restarts the hide timer, so the bars vanish 3
        // s after the last touch.
        if ((evt.getAction() == MotionEvent.ACTION_UP)) {
            startAD();

        }
        return super.dispatchTouchEvent(evt);
    }


    /**
     * 开始计时
     */

    public void startAD() {
        // One timer is built once and then reused; calling start again restarts the 3 s count from
        // its full length.
        if(countDownTimer == null ){
            countDownTimer = new CountDownTimer(advertisingTime, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    myTopView.setVisibility(View.GONE);
                    myBottomView.setVisibility(View.GONE);
                }
            };
            countDownTimer.start();
        }else countDownTimer.start();

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity and then ends the whole process through System.exit. Every
        // key, back or not, returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            System.exit(0);
        }
        return false;

    }


    //线程
    class SeekBarThread implements Runnable {

        @Override
        public void run() {
            // Polls the player once a second until isStop is set by a seek start or onDestroy, or
            // a newer thread replaces it as seekBarThread. Each iteration posts one what=0 message.
            while (mediaPlayer != null && !isStop && seekBarThread == Thread.currentThread()) {

                //将SeekBar位置设置到当前播放位置


                Message mediamsg = new Message();
                Bundle bundle = new Bundle();
                // getCurrentPosition is in milliseconds, matching the seek bar range set in
                // onPrepared.
                bundle.putInt("position", mediaPlayer.getCurrentPosition());
                mediamsg.what = 0;
                mediamsg.setData(bundle);
                //调用主线程Handler来将播放位置显示在界面上
                handler.sendMessage(mediamsg);

                try {
                    //每1秒更新一次位置
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // reset stops playback; isStop then ends the polling loop at its next check, within about
        // a second.
        mediaPlayer.reset();
        isStop = true;

    }

    /**
     * 自定义弹出Toast
     */
    public final void showLongToast(final String msg) {

        // Posts to the UI thread, so network and download callbacks can call this from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            }
        });

    }
    public void getHttpBitmap(String url , boolean isWho) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Fetches through DownloadUtils, then rebuilds the same MD5-based file name as
                // downloadallthread and posts it as message 6 for updataback.
                DownloadUtils.download(url);
                String filetype = ".pdf";
                String dirName = "/mnt/sdcard/ClassroomApp/Lessons/";
                if (!url.endsWith(".pdf")) {
                    filetype = ".png";
                }
                String fileName = dirName + MD5Utils.string2md5(url) + filetype;
                Message msginsert = new Message();
                msginsert.what = 6;
                Bundle bundle = new Bundle();
                bundle.putString("path", fileName);
                bundle.putBoolean("updata",isWho);
                msginsert.setData(bundle);
                handler.sendMessage(msginsert);
            }
        }).start();
    }
    private static List sortByKey(HashMap<Integer, Integer> k_v) {


        //得到k_v的键值对集合
        List<Map.Entry<Integer, Integer>> list = new ArrayList<Map.Entry<Integer, Integer>>(k_v.entrySet());

        //通过比较器来实现排序
        Collections.sort(list, new Comparator<Map.Entry<Integer, Integer>>() {
            //按键升序排序
            @Override
            public int compare(Map.Entry<Integer, Integer> o1,
                               Map.Entry<Integer, Integer> o2) {
                // Ascending by timestamp, the order judgePage needs so it can stop at the first
                // later start.
                return o1.getKey() - o2.getKey();
            }
        });

        return list;
    }
}
