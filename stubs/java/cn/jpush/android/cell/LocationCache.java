// Stand-in for a JPush SDK internal: the last known location for LocationProvider. No location
// source is used here, so there is none.
package cn.jpush.android.cell;

import android.content.Context;

public class LocationCache {

    public LocationCache(Context context) {
    }

    public boolean isAvailable() {
        return false;
    }

    public void startUpdates() {
    }

    public void stopUpdates() {
    }

    public String getLocation() {
        return null;
    }

    public long getLocationTime() {
        return 0;
    }
}
