package com.talsanor.app.android.cn.dskoubei.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.bugtags.library.Bugtags;
import com.talsanor.app.android.cn.dskoubei.BuildConfig;
import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.http.ConnectionHelper;

/**
 * 关于我们：标题显示版本号，加载关于我们的网页
 */
public class AboutActivity extends Activity implements View.OnClickListener {
    ImageView back;
    TextView title;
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
        this.setContentView(R.layout.activity_about_us);
        application = (MyApplication) getApplication();
        application.init();
        application.addActivity(this);
        back = (ImageView) findViewById(R.id.webview_back);
        title = (TextView) findViewById(R.id.webview_fun);
        webView = (WebView) findViewById(R.id.webview_webview);
        back.setOnClickListener(this);
        title.setText("关于我们 v" + BuildConfig.VERSION_NAME);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(ConnectionHelper.ABOUTUS);
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
