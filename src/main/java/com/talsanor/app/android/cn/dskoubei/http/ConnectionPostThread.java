/*
 * Runs one form POST off the calling thread and reports the outcome to an optional HttpComplete,
 * mapping a body, a null result and a protocol exception to clientOk, clientFailed and
 * clientError; these callbacks run on this worker thread, not the caller's.
 */
package com.talsanor.app.android.cn.dskoubei.http;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;

/**
 * Post消息
 */

public class ConnectionPostThread extends Thread {

    HttpComplete httpComplete;
    List<NameValuePair> list;
    String url;
    boolean flag;

    public ConnectionPostThread(String url, List<NameValuePair> list, boolean flag, HttpComplete httpComplete) {
        this.httpComplete = httpComplete;
        this.list = list;
        this.url = url;
        this.flag = flag;
    }

    @Override
    public void run() {
        String postString = null;
        try {
            postString = ConnectionHelper.httpPostClient(url, list, flag);
            if (postString == null) {
                // With a null callback the request is still sent and its outcome dropped.
                if (httpComplete != null) {
                    httpComplete.clientFailed();
                }
            } else {
                if (httpComplete != null) {
                    httpComplete.clientOk(postString);
                }
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            if (httpComplete != null) {
                httpComplete.clientError();
            }
        }
    }
}
