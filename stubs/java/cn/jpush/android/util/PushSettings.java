// Stand-in for a JPush SDK internal: settings and checks. There is no push server, so nothing
// is downloaded, shown or installed; the permission and receiver checks ask the system.
package cn.jpush.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import cn.jpush.android.data.PushMessage;

public class PushSettings {

    public static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static Intent buildIntent(Context context, PushMessage message, boolean fromNotification) {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    public static void handleDownloaded(Context context, PushMessage message) {
    }

    public static void installApk(Context context, String path) {
    }

    public static boolean checkMessage(Context context, String messageId, String remindMode) {
        return true;
    }

    public static boolean canShowNotification(Context context) {
        return true;
    }

    /** Whether a receiver of the app's package takes the action. */
    public static boolean hasReceiver(Context context, String action, boolean withCategory) {
        Intent intent = new Intent(action);
        if (withCategory) {
            intent.addCategory(context.getPackageName());
        }
        intent.setPackage(context.getPackageName());
        return !context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty();
    }

    public static void onReceiverMissing(Context context) {
    }
}
