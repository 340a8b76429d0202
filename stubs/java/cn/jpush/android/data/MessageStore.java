// Stand-in for a JPush SDK internal: the store of received messages. Nothing is received here,
// so nothing is stored.
package cn.jpush.android.data;

import android.content.Context;

public class MessageStore {

    public static String load(Context context, String messageId) {
        return null;
    }
}
