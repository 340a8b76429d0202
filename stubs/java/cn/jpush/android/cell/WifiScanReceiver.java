// Stand-in for a JPush SDK internal: LocationProvider's Wi-Fi scan receiver (the tree never registers it).
package cn.jpush.android.cell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WifiScanReceiver extends BroadcastReceiver {

    public WifiScanReceiver(LocationProvider provider, byte unused) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
