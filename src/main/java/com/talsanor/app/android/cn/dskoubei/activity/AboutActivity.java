/*
 * Reuses WebViewActivity by writing the function and url extras into its own intent before
 * super.onCreate reads them, so the title carries the build's version name.
 */
package com.talsanor.app.android.cn.dskoubei.activity;

import android.os.Bundle;

import com.talsanor.app.android.cn.dskoubei.BuildConfig;
import com.talsanor.app.android.cn.dskoubei.http.ConnectionHelper;

/**
 * 关于我们：标题显示版本号，加载关于我们的网页
 */
public class AboutActivity extends WebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("function", "关于我们 v" + BuildConfig.VERSION_NAME);
        getIntent().putExtra("url", ConnectionHelper.ABOUTUS);
        super.onCreate(savedInstanceState);
    }
}
