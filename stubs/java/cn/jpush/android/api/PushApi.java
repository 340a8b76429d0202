// Stand-in for a JPush SDK internal: notification helpers and push dispatch. There is no push
// server, and the app packages none of the SDK's own layouts.
package cn.jpush.android.api;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.data.PushMessage;

import java.util.HashMap;

public class PushApi {

    /** Ids of the SDK's own resources of a type by name: none are packaged. */
    public static HashMap<String, Integer> getResourceIds(String type, String[] names) {
        return new HashMap<String, Integer>();
    }

    public static int getNotificationId(PushMessage message, int kind) {
        return String.valueOf(message.messageId).hashCode() + kind;
    }

    public static Notification buildNotification(Context context, int notificationId, Intent intent,
            PushMessage message, boolean clearable, boolean carryMessage) {
        return null;
    }

    public static void notifyReceived(Context context, String messageId) {
    }

    public static void dispatchPending(Context context, PushMessage message) {
    }
}
