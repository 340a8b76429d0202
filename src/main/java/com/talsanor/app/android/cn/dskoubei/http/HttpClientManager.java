package com.talsanor.app.android.cn.dskoubei.http;

/**
 * 高管
 */

public class HttpClientManager {
}
