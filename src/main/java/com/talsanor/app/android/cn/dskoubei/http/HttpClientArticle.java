package com.talsanor.app.android.cn.dskoubei.http;

/**
 * 文章
 */

public class HttpClientArticle {
}
