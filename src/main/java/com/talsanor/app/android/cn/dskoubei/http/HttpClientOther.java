package com.talsanor.app.android.cn.dskoubei.http;

/**
 * 其他
 */

public class HttpClientOther {
}
