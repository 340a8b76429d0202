package com.talsanor.app.android.cn.dskoubei.http;

/**
 * 用户操作
 */

public class HttpClientUser {
}
