/*
 * Callbacks receiving one request's outcome, invoked on the worker thread.
 */
package com.talsanor.app.android.cn.dskoubei.http;

public interface HttpComplete {
    //请求成功，返回响应内容
    void clientOk(String result);

    //请求失败，没有得到响应内容
    void clientFailed();

    //请求出错（协议异常）
    void clientError();
}
