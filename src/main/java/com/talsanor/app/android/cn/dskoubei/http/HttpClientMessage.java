package com.talsanor.app.android.cn.dskoubei.http;

/**
 * 消息
 */

public class HttpClientMessage {
}
