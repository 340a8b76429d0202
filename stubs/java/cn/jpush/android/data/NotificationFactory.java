// Stand-in for a JPush SDK internal: builds and shows notifications of pushed messages. With no
// push server there is nothing to show: create() builds none.
package cn.jpush.android.data;

import android.content.Context;

public class NotificationFactory {

    /** Whether the package is installed at the version or later. */
    public static boolean isAppInstalled(String packageName, int version, Context context) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode >= version;
        } catch (Exception e) {
            return false;
        }
    }

    public static NotificationData create(Context context, String message, String contentType,
            String publisher, String extras) {
        return null;
    }

    public static void show(Context context, NotificationData data) {
    }
}
