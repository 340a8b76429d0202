// Stand-in for the JPush SDK's app-side interface, which no registry serves. There is no push
// server here, so its calls do nothing. The action and extra names are this stand-in's own: a
// pushed custom message is a broadcast of ACTION_MESSAGE_RECEIVED (category: the app's package)
// carrying EXTRA_MESSAGE and EXTRA_EXTRA (a JSON object), as a test sends it.
package cn.jpush.android.api;

import android.content.Context;

import java.util.Set;

public class JPushInterface {

    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.api.MESSAGE_RECEIVED";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.api.EXTRA_MESSAGE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.api.EXTRA_EXTRA";
    public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.api.EXTRA_NOTIFICATION_ID";
    public static final String EXTRA_CONNECTION_CHANGE = "cn.jpush.android.api.EXTRA_CONNECTION_CHANGE";

    public static void setDebugMode(boolean debug) {
    }

    public static void init(Context context) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    /** Binds the device to an alias and tags on the push server; callback: none is given here. */
    public static void setAliasAndTags(Context context, String alias, Set<String> tags, Object callback) {
    }
}
