/*
 * A Tencent X5 WebView that, when inflated from XML, adds a 5 pixel horizontal progress bar as a
 * child view. It also installs a chrome client that shows load progress in that bar and stores the
 * latest page title in a public field. The one-argument constructor does none of this, so
 * progressBar stays null and the default chrome client is kept.
 */
package com.syrivik.student.widet;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.syrivik.student.R;

public class CustomWebView extends WebView {

    public ProgressBar progressBar;

    public String title;

    public CustomWebView(Context context) {
        super(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only the AttributeSet constructor creates the bar, and the chrome client below depends
        // on it.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 5);
        progressBar.setLayoutParams(lp);
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.shape_progressbar_bg);
        progressBar.setProgressDrawable(drawable);
        addView(progressBar);
        //设置允许使用debug
        if ((0 != (getContext().getApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        setWebChromeClient(new ProgressWebChromeClient());
    }


    public class ProgressWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView webView, int progress) {
            super.onProgressChanged(webView, progress);
            // At 100 the bar is hidden. Any lower value shows it again, so it reappears for each
            // new load.
            if (progress == 100) {
                progressBar.setVisibility(GONE);
            } else {
                progressBar.setVisibility(VISIBLE);
                progressBar.setProgress(progress);
            }
        }


        @Override
        public void onReceivedTitle(WebView webView, String pageTitle) {
            super.onReceivedTitle(webView, pageTitle);
            // Set again on every title callback, and null until the first one arrives.
            title = pageTitle;
        }
    }

}
