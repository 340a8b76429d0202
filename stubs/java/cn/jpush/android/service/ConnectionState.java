// Stand-in for a JPush SDK internal: the download of a pushed message's file, and the network state.
// There is no push server to download from, so a download does nothing and none is retried.
package cn.jpush.android.service;

import android.content.Context;
import android.os.Bundle;

import cn.jpush.android.data.PushMessage;

public class ConnectionState {

    public static boolean connected;

    public ConnectionState(Context context, PushMessage message, Bundle state,
            DownloadCallback callback, int timeoutMs) {
    }

    public static boolean canRetry(int result) {
        return false;
    }
}
