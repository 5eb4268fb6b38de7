/*
 * Hosts a full-screen web page that drives an Agora voice channel. The page calls into the
 * activity through the JavaScript object myObj, and its joinChannel call stores the channel key
 * and name and then joins through worker(). Engine callbacks arrive on the AGEventHandler methods,
 * which set the local microphone state after joining and append status lines to a capped log via
 * notifyMessageChanged. Wired and Bluetooth headset monitoring is registered in optional() once a
 * channel is joined, and it is released in optionalDestroy() from onDestroy. Headset changes reach
 * onConnectionChanged through ConnectionStateNotifier.
 */
package com.syrivik.student.ui.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import butterknife.BindView;

import com.socks.library.KLog;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.syrivik.student.R;
import com.syrivik.student.ShengWang.AGEventHandler;
import com.syrivik.student.ShengWang.BluetoothHeadsetBroadcastReceiver;
import com.syrivik.student.ShengWang.ConnectionListener;
import com.syrivik.student.ShengWang.ConnectionStateNotifier;
import com.syrivik.student.ShengWang.HeadsetBroadcastReceiver;
import com.syrivik.student.base.ShengWangBaseActivity;
import com.syrivik.student.ui.activity.account.AccountActivity;
import com.syrivik.student.ui.activity.web.WebActivity;
import com.syrivik.student.utils.UserUtils;
import com.syrivik.student.widet.CustomWebView;

import io.agora.rtc.IRtcEngineEventHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * @des 声网语音
 */
public class ShengWangChartActivity extends ShengWangBaseActivity implements AGEventHandler, ConnectionListener {

    /**
     * Message code for the delayed log update posted by notifyMessageChanged; pending copies are
     * removed before each new one is sent.
     */
    private static final int UPDATE_UI_MESSAGE = 0x1024;

    private HeadsetBroadcastReceiver mHeadsetListener;// 有线耳机监听器
    private BluetoothProfile mBluetoothProfile;
    private BluetoothAdapter mBtAdapter;

    private Handler mMainHandler;
    /**
     * Log of timestamped engine events; notifyMessageChanged trims it once it passes 10000
     * characters.
     */
    StringBuffer mMessageCache = new StringBuffer();

    @BindView(R.id.webView)
    CustomWebView webView;

    private String url;
    private int sourseType;
    private String channelKey;
    private String channelName;
    private boolean isfirst = true;

    private BluetoothHeadsetBroadcastReceiver mBluetoothHeadsetBroadcastListener;

    /**
     * The url is loaded by initeWebView, and type is read when the channel is joined: type 2
     * starts with the microphone muted, and any other value leaves it open.
     */
    public static void goStart(Context mContext, String url, int type) {
        Intent intent = new Intent(mContext, ShengWangChartActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("type", type);
        mContext.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires requestWindowFeature before any content view is set, so the window is
        // made full-screen, kept awake and stripped of its navigation bar before super.onCreate
        // runs.
        Window window = getWindow();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        removeActionBar();
        super.onCreate(savedInstanceState);
    }


    @Override
    public int bindLayout() {
        return R.layout.activity_shengwang_old;
    }

    @Override
    public void doBusiness(Context mContext) {
        final View activityRootView = findViewById(android.R.id.content);
        // The listener removes itself on its first call, so it fires only once; the branch picks
        // the removal method name that exists on the running API level.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    activityRootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    activityRootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

            }
        });

        initeWebView();
    }

    /**
     * 隐藏导航栏，沉浸式全屏
     */
    private void removeActionBar() {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Hides the navigation bar, and the immersive flag keeps it hidden until the user swipes
        // in from the edge.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.STATUS_BAR_VISIBLE;
        params.systemUiVisibility = uiOptions;
        window.setAttributes(params);
    }


    private void initeWebView() {
        url = getIntent().getStringExtra("url");

        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webView.getSettings().setUseWideViewPort(true);
        // Network images stay blocked until onPageFinished re-enables them, so the page text
        // renders first.
        webView.getSettings().setBlockNetworkImage(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);//自适应屏幕


        // Page scripts reach MyObject under the name myObj, and the page's joinChannel call is the
        // only path into initShengWang.
        webView.addJavascriptInterface(new MyObject(this), "myObj");
        webView.loadUrl(url);

        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new MyWebChromeClient());

    }


    private void initShengWang() {
        // Defaults to 1 when the intent has no type extra, which leaves the microphone open after
        // joining.
        sourseType = getIntent().getIntExtra("type", 1);

        event().addEventHandler(this);
        // Uses the key and name the page passed to joinChannel; the handler is added first so the
        // join result reaches onJoinChannelSuccess.
        worker().joinChannel(channelKey, channelName, config().mUid);

        optional();
    }

    /**
     * Bridge exposed to page scripts; each method acts on the enclosing activity.
     */
    public class MyObject {
        Context mContext;

        public MyObject(Context context) {
            this.mContext = context;
        }


        //用于js调用java的方法
        @JavascriptInterface
        public void showToasts(String content) {
            showToast(content);

        }

        //用于js调用java的方法
        @JavascriptInterface
        public void gobackAction() {
            finish();
        }

        //用于js调用java的方法
        @JavascriptInterface
        public void joinChannel(String channelKey, String channelName) {
            // Stored on the activity so that the rejoin in onApiCallExcute can reuse the same key
            // and name.
            ShengWangChartActivity.this.channelKey = channelKey;
            ShengWangChartActivity.this.channelName = channelName;

            KLog.e("ooo", "channelKey:" + ShengWangChartActivity.this.channelKey + " channelName:" + ShengWangChartActivity.this.channelName);
            initShengWang();
        }

        //用于js调用java的方法
        @JavascriptInterface
        public void innerPages(String url,boolean needLogin) {
            // Opens the url in WebActivity, except when needLogin is true and no user is logged
            // in; in that case the login screen opens instead.
            if (needLogin) {
                if (UserUtils.isLogin()) {
                    WebActivity.start(ShengWangChartActivity.this,url,1);
                }else {
                    startActivity(new Intent(ShengWangChartActivity.this, AccountActivity.class));
                }
            }else {
                WebActivity.start(ShengWangChartActivity.this,url,1);
            }



        }

        //用于js调用java的方法
        @JavascriptInterface
        public void toggleMicrophone(boolean canSpeak) {
            // canSpeak true unmutes the local stream, and false mutes it.
            worker().muteLocalAudioStream(!canSpeak);
        }
    }


    class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            // Lifts the image block set in initeWebView and shows the page once loading ends.
            webView.getSettings().setBlockNetworkImage(false);
            webView.setVisibility(View.VISIBLE);
            hideLoadingDialog();


            if (("http://" + view.getTitle()).equals(url)) {
            }

        }


        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError sslError) {
            // Cancelling refuses the page load on any certificate error instead of proceeding.
            handler.cancel();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
            // Returns null, which lets the WebView fetch normally, unless the activity's url field
            // ends with one of the three library file names; in that case a copy from assets is
            // served. If that asset fails to open, the result is also null.
            WebResourceResponse response = null;
            try {
                if (url.endsWith("/bootstrap.min.css")) {
                    InputStream localCopy = mContext.getAssets().open("bootstrap.min.css");
                    response = new WebResourceResponse("text/css", "UTF-8", localCopy);
                } else if (url.endsWith("/bootstrap.min.js")) {
                    InputStream localCopy = mContext.getAssets().open("bootstrap.min.js");
                    response = new WebResourceResponse("text/js", "UTF-8", localCopy);
                } else if (url.endsWith("/jquery-2.2.4.min.js")) {
                    InputStream localCopy = mContext.getAssets().open("jquery-2.2.4.min.js");
                    response = new WebResourceResponse("text/js", "UTF-8", localCopy);
                }
                return response;
            } catch (IOException e) {
                return response;
            }
        }


    }

    class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onReceivedTitle(WebView webView, String s) {
            super.onReceivedTitle(webView, s);

            if (("http://" + s).equals(url)) {
            }
        }


        @Override
        public void onProgressChanged(WebView webView, int newProgress) {
            // At 100 the progress bar and loading dialog are hidden. Below 100 the bar is shown if
            // it was hidden, set to the new value, and the loading dialog is shown.
            if (newProgress == 100) {
                //加载完毕进度条消失
                ShengWangChartActivity.this.webView.progressBar.setVisibility(View.GONE);
                ShengWangChartActivity.this.hideLoadingDialog();
            } else {
                //更新进度
                if (ShengWangChartActivity.this.webView.progressBar.getVisibility() == View.GONE) {
                    ShengWangChartActivity.this.webView.progressBar.setVisibility(View.VISIBLE);
                }
                ShengWangChartActivity.this.webView.progressBar.setProgress(newProgress);
                ShengWangChartActivity.this.showLoadingDialog();
            }
            super.onProgressChanged(webView, newProgress);
        }
    }


    @Override
    public void onJoinChannelSuccess(final String channel, final int uid, final int elapsed) {
        // uid & 0xFFFFFFFFL reads the signed int as unsigned, so a uid of -1 prints as 4294967295.
        String msg = "onJoinChannelSuccess " + channel + " " + (uid & 0xFFFFFFFFL) + " " + elapsed;

        notifyMessageChanged(msg);


        // Runs on the UI thread and is skipped once the screen is finishing. Type 2 from the
        // launching intent mutes the local microphone, and any other type unmutes it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }

                //类型 2 时关闭本地麦克风
                if (sourseType==2){
                    worker().muteLocalAudioStream(true);
                }else {
                    worker().muteLocalAudioStream(false);
                }
            }
        });
    }

    @Override
    public void onUserOffline(int uid, int reason) {
        String msg = "onUserOffline " + (uid & 0xFFFFFFFFL) + " " + reason;
        notifyMessageChanged(msg);
    }

    @Override
    public void onExtraCallback(final int type, final Object... data) {
        // Hands the callback to doHandleExtraCallback on the UI thread, dropping it once the
        // screen is finishing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }

                doHandleExtraCallback(type, data);
            }
        });
    }

    @Override
    public void onApiCallExcute(String api, int error) {
        // Error 17 triggers a leave followed by a fresh join with the stored key and name; other
        // errors are ignored.
        if (error == 17) {
            worker().leaveChannel(channelName);
            worker().joinChannel(channelKey, channelName, config().mUid);
        }
    }

    @Override
    public void onAudioRouteChanged(int routing) {

    }

    @Override
    public void onConnectionChanged(final boolean plugged, Object... extraData) {
        if (extraData != null && extraData.length > 0) {
            int microphone = (int) extraData[0];

            if (microphone == 2) {
            }
        }

        // headsetPlugged only schedules work one second later on a new thread, so mWithHeadset is
        // set right after it returns.
        headsetPlugged(plugged);
        mWithHeadset = plugged;
    }


    private void headsetPlugged(final boolean plugged) {
        // A new thread waits one second, then calls rtcEngine() unless the screen is finishing. An
        // interrupted sleep is only printed, and the call still goes ahead.
        new Thread(() -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (isFinishing()) {
                return;
            }
            rtcEngine();

        }).start();
    }

    /**
     * Reads data by position for each callback type, so the argument order sent with each type
     * must match these casts. Unknown types are ignored.
     */
    private void doHandleExtraCallback(final int type, final Object... data) {
        int peerUid;
        boolean muted;

        switch (type) {
            case 7: { // 远端静音状态
                peerUid = (Integer) data[0];
                muted = (boolean) data[1];

                notifyMessageChanged("mute: " + (peerUid & 0xFFFFFFFFL) + " " + muted);
                break;
            }

            case 13: {
                int subType = (int) data[0];

                // Only subtype 3 shows the network error toast.
                if (subType == 3) {
                    showToast("网络错误");
                }
                break;
            }

            case 9: { // 错误码与描述
                int error = (int) data[0];
                String description = (String) data[1];

                notifyMessageChanged(error + " " + description);

                break;
            }
            case 10: { // 网络质量
                peerUid = (int) data[0];
                int txQuality = ((int) data[1]);
                short delay = (short) data[2];
                short lost = (short) data[3];

                notifyMessageChanged("quality: " + (peerUid & 0xFFFFFFFFL) + " " + txQuality + " " + delay + " " + lost);
                break;
            }

            case 8: { // 音量提示
                IRtcEngineEventHandler.AudioVolumeInfo[] infos = (IRtcEngineEventHandler.AudioVolumeInfo[]) data[0];

                // A single entry with uid 0 is the local user alone, so nothing is logged; in
                // longer lists, uid 0 entries are skipped.
                if (infos.length == 1 && infos[0].uid == 0) { // local guy, ignore it
                    break;
                }

                StringBuilder volumeCache = new StringBuilder();
                for (IRtcEngineEventHandler.AudioVolumeInfo each : infos) {
                    peerUid = each.uid;
                    int peerVolume = each.volume;

                    if (peerUid == 0) {
                        continue;
                    }

                    volumeCache.append("volume: ").append(peerUid & 0xFFFFFFFFL).append(" ").append(peerVolume).append("\n");
                }

                // Drops the trailing newline. A list holding only uid 0 entries leaves the buffer
                // empty, so nothing is logged.
                if (volumeCache.length() > 0) {
                    String volumeMsg = volumeCache.substring(0, volumeCache.length() - 1);

                    notifyMessageChanged(volumeMsg);
                }
                break;
            }


        }
    }


    @Override
    public void onBackPressed() {
        // Leaving by back goes through finish, so onPause sees isFinishing and reloads the page.
        super.onBackPressed();

        quitCall();
    }

    private void notifyMessageChanged(String msg) {
        // Once the log passes 10000 characters, only text from index 9960 on is kept. A
        // 10050-character log therefore shrinks to its last 90 characters before the new line is
        // appended.
        if (mMessageCache.length() > 10000) {
            mMessageCache = new StringBuffer(mMessageCache.substring(10000 - 40));
        }

        mMessageCache.append(System.currentTimeMillis()).append(": ").append(msg).append("\n");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }

                // The Handler is created on the first message and reused afterwards.
                if (mMainHandler == null) {
                    mMainHandler = new Handler(getMainLooper()) {
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);

                            if (isFinishing()) {
                                return;
                            }

                            switch (msg.what) {
                                case UPDATE_UI_MESSAGE: {
                                    String content = (String) msg.obj;

                                    break;
                                }

                                default:
                                    break;
                            }
                        }
                    };
                }

                // Removing pending updates before posting merges a burst of messages into one
                // update, sent a second after the last message and carrying the full log.
                mMainHandler.removeMessages(UPDATE_UI_MESSAGE);
                Message envelop = new Message();
                envelop.what = UPDATE_UI_MESSAGE;
                envelop.obj = mMessageCache.toString();
                mMainHandler.sendMessageDelayed(envelop, 1000);
            }
        });
    }


    private void quitCall() {
        finish();
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed and its field nulled before super.onDestroy; afterwards the
        // headset receivers, the Bluetooth proxy and the notifier listener are released.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();

        optionalDestroy();
    }


    @Override
    public void onPause() {
        if (webView != null) {
            // Only a screen that is leaving reloads (ending the page's sound); a short pause keeps the page.
            if (isFinishing()) webView.reload();
            webView.onPause();
        }

        super.onPause();
    }


    /**
     * Set from onConnectionChanged; volatile so the value written there is seen by other threads.
     */
    private volatile boolean mWithHeadset = false;
    private BluetoothProfile.ServiceListener mBluetoothHeadsetListener = new BluetoothProfile.ServiceListener() {

        @Override
        public void onServiceConnected(int profile, BluetoothProfile headset) {
            // Keeps the headset proxy for optionalDestroy to close, and treats any connected
            // device as a plugged headset.
            if (profile == BluetoothProfile.HEADSET) {
                mBluetoothProfile = headset;
                List<BluetoothDevice> connectedDevices = headset.getConnectedDevices();

                headsetPlugged(connectedDevices != null && connectedDevices.size() > 0);
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            // Cleared when the service drops the proxy.
            mBluetoothProfile = null;
        }
    };


    /**
     * Runs each time the page calls joinChannel; the null checks keep each broadcast receiver
     * registered only once across repeated joins.
     */
    private void optional() {
        // ------------------ Bluetooth headset related ------------------

        ConnectionStateNotifier.getInstance().addListener(this);

        if (mHeadsetListener == null) {
            mHeadsetListener = new HeadsetBroadcastReceiver();
            registerReceiver(mHeadsetListener, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        }

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        // The proxy is requested only when a headset is already connected, and its listener then
        // reports the device state through headsetPlugged.
        if (mBtAdapter != null && BluetoothAdapter.STATE_CONNECTED == mBtAdapter.getProfileConnectionState(BluetoothProfile.HEADSET)) {
            mBtAdapter.getProfileProxy(getBaseContext(), mBluetoothHeadsetListener, BluetoothProfile.HEADSET);

            int state = mBtAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);

            if (state == BluetoothAdapter.STATE_CONNECTED) {
            }
        }

        IntentFilter filter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);

        if (mBluetoothHeadsetBroadcastListener == null) {
            mBluetoothHeadsetBroadcastListener = new BluetoothHeadsetBroadcastReceiver();
            registerReceiver(mBluetoothHeadsetBroadcastListener, filter);
        }

        // ----------------------------------------------------------


        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    }

    private void doLeaveChannel() {
        worker().leaveChannel(config().mChannel);
    }

    /**
     * Undoes optional(). The receivers and the adapter are each checked for null first, so a
     * screen that never joined a channel skips them.
     */
    private void optionalDestroy() {
        // ------------------ Bluetooth headset related ------------------
        if (mBtAdapter != null) {
            mBtAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothProfile);

            mBluetoothProfile = null;
            mBtAdapter = null;
        }

        // Receivers are unregistered only if optional() registered them, and the fields are
        // cleared so a second call skips them.
        if (mBluetoothHeadsetBroadcastListener != null) {
            unregisterReceiver(mBluetoothHeadsetBroadcastListener);
            mBluetoothHeadsetBroadcastListener = null;
        }

        if (mHeadsetListener != null) {
            unregisterReceiver(mHeadsetListener);
            mHeadsetListener = null;
        }

        ConnectionStateNotifier.getInstance().removeListener(this);
        // ----------------------------------------------------------
    }
}
