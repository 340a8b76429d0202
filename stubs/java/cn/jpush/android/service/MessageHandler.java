// Stand-in for a JPush SDK internal: DownloadService's main-thread messages, which need no answer here.
package cn.jpush.android.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MessageHandler extends Handler {

    public MessageHandler(DownloadService service, Context context) {
        super(Looper.getMainLooper());
    }
}
