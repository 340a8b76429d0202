// Stand-in for a JPush SDK internal: the calls into the push service and its reports to the push
// server. Neither exists here, so they do nothing and push counts as stopped.
package cn.jpush.android.service;

import android.content.Context;

import cn.jpush.android.data.PushMessage;

public class ServiceInterface {

    public static void executePush(Context context, PushMessage message) {
    }

    public static void reportStatus(String messageId, int status, Context context) {
    }

    public static void reportMessageStatus(String messageId, int status, Context context) {
    }

    public static void sendReport(Context context, String report) {
    }

    public static void restartPush(Context context) {
    }

    public static void restartPushDelayed(Context context, long delayMs) {
    }

    public static boolean isPushStopped(Context context) {
        return !PushService.isRunning();
    }

    public static void onNetworkConnected(Context context) {
    }

    public static void onNetworkDisconnected(Context context) {
    }
}
