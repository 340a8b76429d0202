// Stand-in for a JPush SDK internal: the push connection's service state. No push service runs here.
package cn.jpush.android.service;

public class PushService {

    public static boolean syncEnabled;
    public static boolean debugEnabled;
    public static boolean networkEnabled;

    public static boolean isRunning() {
        return false;
    }
}
