/*
 * Runs one GET request off the calling thread and reports the outcome to an HttpComplete: a body
 * goes to clientOk, a null result (non-200 status or I/O error) to clientFailed, and a protocol
 * exception to clientError, all on this worker thread.
 */
package com.talsanor.app.android.cn.dskoubei.http;

import java.util.Map;

import org.apache.http.client.ClientProtocolException;

/**
 * 执行GET请求的线程
 */
public class ConnectionGetThread extends Thread {

    HttpComplete httpComplete;
    Map<String, String> map;
    String url;
    boolean flag;

    public ConnectionGetThread(String url, Map<String, String> map, HttpComplete httpComplete, boolean flag) {
        this.httpComplete = httpComplete;
        this.map = map;
        this.url = url;
        this.flag = flag;
    }

    @Override
    public void run() {
        String getResult = null;
        try {
            getResult = ConnectionHelper.httpGetClient(url, map, flag);
            if (getResult == null) {
                // httpComplete is called here without a null check, so it must be set.
                httpComplete.clientFailed();
            } else {
                httpComplete.clientOk(getResult);
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            httpComplete.clientError();
        }
    }
}
