// Stand-in for a JPush SDK internal: a handler of DownloadService's, which nothing here sends to.
package cn.jpush.android.service;

import android.os.Handler;
import android.os.Looper;

public class ServiceHandler extends Handler {

    public ServiceHandler(DownloadService service) {
        super(Looper.getMainLooper());
    }
}
