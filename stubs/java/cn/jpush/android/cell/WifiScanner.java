// Stand-in for a JPush SDK internal: Wi-Fi state and scan results for LocationProvider.
package cn.jpush.android.cell;

import android.content.Context;
import android.net.wifi.WifiManager;

import org.json.JSONArray;

public class WifiScanner {

    private final WifiManager wifiManager;

    public WifiScanner(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public WifiManager getWifiManager() {
        return wifiManager;
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    /** The scan results, which nothing here reads: none are taken. */
    public JSONArray scanToJson() {
        return new JSONArray();
    }
}
