/*
 * Handles JPush broadcasts. When the intent has extras and its action is the custom-message
 * action, the message text and its extra string are copied into a new broadcast that uses
 * MainActivity's action and keys. That broadcast is sent only while MainActivity.isForeground is
 * true; otherwise the message is dropped.
 */
package com.talsanor.app.android.cn.dskoubei;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.talsanor.app.android.cn.dskoubei.activity.MainActivity;

/**
 * 接收JPush推送的自定义消息，MainActivity在前台时转发给它
 */
public class JPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // Any other action, or an intent without extras, is ignored, so getString is never called
        // on a null bundle.
        if (bundle != null && JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            processCustomMessage(context, bundle);
        }
    }

    // send msg to MainActivity
    private void processCustomMessage(Context context, Bundle bundle) {
        if (MainActivity.isForeground) {
            Intent msgIntent = new Intent(MainActivity.MESSAGE_RECEIVED_ACTION);
            msgIntent.putExtra(MainActivity.KEY_MESSAGE, bundle.getString(JPushInterface.EXTRA_MESSAGE));
            msgIntent.putExtra(MainActivity.KEY_EXTRAS, bundle.getString(JPushInterface.EXTRA_EXTRA));
            context.sendBroadcast(msgIntent);
        }
    }
}
