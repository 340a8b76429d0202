// Stand-in for a JPush SDK internal: a notification built from a pushed message.
package cn.jpush.android.data;

public class NotificationData {

    public boolean shouldShow;
    public boolean showing;
}
