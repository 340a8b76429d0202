// Stand-in for a JPush SDK internal: the app's state, which nothing here keeps.
package cn.jpush.android.util;

import android.content.Context;

public class AppStateUtil {

    public static void refresh(Context context) {
    }
}
