// Stand-in for a JPush SDK internal: the SDK's saved context, which nothing here keeps.
package cn.jpush.android.util;

import android.content.Context;

public class ContextUtil {

    public static void update(Context context) {
    }
}
