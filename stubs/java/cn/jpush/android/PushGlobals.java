// Stand-in for a JPush SDK internal: the SDK's global state. The stand-in SDK needs no setup.
package cn.jpush.android;

import android.content.Context;

public class PushGlobals {

    public static int iconResId;

    public static boolean isReady(Context context) {
        return true;
    }
}
