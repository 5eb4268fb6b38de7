/*
 * Full-screen activity that shows a page in a Tencent X5 WebView, loaded from the "url" extra that
 * start puts on the intent. initWidows sets up the window flags, then initWidget builds the
 * WebView. Images stay blocked until the page finishes, a JavaScript object named myObj lets the
 * page close the activity, and the page client cancels on any SSL error. Progress callbacks drive
 * the CustomWebView's own progress bar and write local storage on each change, and the WebView is
 * destroyed along with the activity.
 */
package com.syrivik.student.ui.activity.video;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.syrivik.student.R;
import com.syrivik.student.base.Activity;
import com.syrivik.student.web.WebViewHelper;
import com.syrivik.student.widet.CustomWebView;

public class ShengWangChartActivity extends Activity {
    CustomWebView webView;

    public static void start(Context context, String url,int type) {
        Intent starter = new Intent(context, ShengWangChartActivity.class);
        starter.putExtra("url", url);
        starter.putExtra("type", type);
        context.startActivity(starter);
    }
    @Override
    protected void initWidows() {
        super.initWidows();
        Window window = getWindow();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//保持屏幕常亮
        // Adds immersive, navigation-hiding system UI flags on top of the full-screen flag set
        // above.
        setImmersiveMode();

    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_shengwang;
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        final View layout = findViewById(android.R.id.content);
        ViewTreeObserver vto = layout.getViewTreeObserver();
        // The listener removes itself on the first global layout and does nothing else, so it
        // fires at most once.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver obs = layout.getViewTreeObserver();
                obs.removeOnGlobalLayoutListener(this);
            }
        });
        initWebView();
    }
    //进入沉浸式模式
    private void setImmersiveMode() {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // IMMERSIVE takes effect together with HIDE_NAVIGATION: the navigation bar stays hidden
        // until the user swipes in from the screen edge.
        params.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE  |   View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        window.setAttributes(params);
    }

    /**
     * 初始化WebView
     */
    private void initWebView() {
        String url = getIntent().getStringExtra("url");
        webView = findViewById(R.id.webview);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webView.getSettings().setUseWideViewPort(true); //将图片调整到适合webView 的大小
        // Network images stay blocked until PageClient.onPageFinished clears this flag, so text
        // lays out before images load.
        webView.getSettings().setBlockNetworkImage(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true); //缩放到fit size
        // Page scripts reach JsBridge as window.myObj, and only methods annotated with
        // @JavascriptInterface are callable from them.
        webView.addJavascriptInterface(new JsBridge(this), "myObj");
        webView.loadUrl(url);
        webView.setWebViewClient(new PageClient());
        webView.setWebChromeClient(new ChromeClient());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        webView.destroy();
    }

    public class JsBridge {
        Context context;

        public JsBridge(Context context) {
            this.context = context;
        }

        //坑：你在H5调用的函数，必须加注解@JavascriptInterface
        @JavascriptInterface
        public void gobackAction() {
            // Lets page script close this activity through myObj.gobackAction().
            finish();
        }
    }

    class PageClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Re-enables the images blocked in initWebView and reveals the WebView once loading
            // completes.
            webView.getSettings().setBlockNetworkImage(false);
            webView.setVisibility(View.VISIBLE);

            if (("http://" + view.getTitle()).equals(url)) {
                //do nothing
            }
        }

        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
            // Cancelling aborts loading of any page whose certificate check fails, rather than
            // proceeding to it.
            sslErrorHandler.cancel();
        }
    }

    class ChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView webView, String title) {
            super.onReceivedTitle(webView, title);

        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Local storage is written on every progress update, not only when the page completes.
            WebViewHelper.INSTANCE.writeLocalStorage(view);
            // At 100 the bar hides. Any lower value re-shows a hidden bar and sets its level, so a
            // new load reporting 40 after a finished one makes the bar visible again at 40.
            if (newProgress == 100) {
                webView.progressBar.setVisibility(View.GONE);
            } else {
                if (webView.progressBar.getVisibility() == View.GONE){
                    webView.progressBar.setVisibility(View.VISIBLE);
                }
                webView.progressBar.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }
    }
}
