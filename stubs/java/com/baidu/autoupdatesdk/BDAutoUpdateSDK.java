// Stand-in for the Baidu auto-update SDK, which no registry serves: there is no update server here,
// so the check answers "no update", and there is nothing to download or install.
package com.baidu.autoupdatesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BDAutoUpdateSDK {

    /** Answers the callback on the main thread, as after a check: no update, nothing to install. */
    public static void cpUpdateCheck(Context context, final CPCheckUpdateCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCheckUpdateCallback(null, null);
            }
        });
    }

    /** There is no update package to fetch. */
    public static void cpUpdateDownload(Context context, AppUpdateInfo info, CPUpdateDownloadCallback callback) {
        callback.onFail(new IllegalStateException("no update"), "no update");
    }

    public static void cpUpdateInstall(Context context, String apkPath) {
    }
}
