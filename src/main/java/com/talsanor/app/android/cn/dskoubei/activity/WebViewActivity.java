/*
 * Shows one web page in a WebView under a title bar: the launching intent's function extra becomes
 * the title and its url extra is loaded. JavaScript, automatic image loading, zoom and the wide
 * viewport are turned on. The on-screen back button and the system back key both go through
 * onBackPressed, which steps back through the WebView's history before closing the activity.
 */
package com.talsanor.app.android.cn.dskoubei.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.bugtags.library.Bugtags;
import com.talsanor.app.android.cn.dskoubei.R;

/**
 * 网页界面：标题为intent的function，加载intent的url
 */
public class WebViewActivity extends Activity implements View.OnClickListener {
    ImageView back;
    TextView function;
    WebView webView;
    MyApplication application;

    @Override
    protected void onResume() {
        super.onResume();
        Bugtags.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Bugtags.onPause(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Bugtags.onDispatchTouchEvent(this, ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 19) {
            setTheme(R.style.Theme_Timetodo);
        }
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.setContentView(R.layout.activity_webview);
        application = (MyApplication) getApplication();
        application.init();
        application.addActivity(this);
        back = (ImageView) findViewById(R.id.webview_back);
        function = (TextView) findViewById(R.id.webview_fun);
        webView = (WebView) findViewById(R.id.webview_webview);
        back.setOnClickListener(this);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setSupportZoom(true);
        webSettings.setUseWideViewPort(true);
        // 页面内的链接在本界面打开
        webView.setWebViewClient(new WebViewClient());
        // AboutActivity writes both extras into the intent before this runs, which is how it
        // reuses this screen; a missing function extra leaves the title empty.
        Intent intent = getIntent();
        if (intent != null) {
            function.setText(intent.getStringExtra("function"));
            webView.loadUrl(intent.getStringExtra("url"));
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back image has this listener, so every click is handled as a back press, page
        // history included.
        onBackPressed();
    }

    // 网页能后退时先后退
    @Override
    public void onBackPressed() {
        // For example, after following two links, two presses go back two pages and the third
        // finishes the activity.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }
}
