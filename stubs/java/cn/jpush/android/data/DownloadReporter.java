// Stand-in for a JPush SDK internal: reports a finished download to the push server, which
// does not exist here.
package cn.jpush.android.data;

import android.content.Context;

public class DownloadReporter {

    public static void report(Context context, PushMessage message, String packageName, String appName) {
    }
}
