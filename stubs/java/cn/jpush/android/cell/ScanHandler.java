// Stand-in for a JPush SDK internal: LocationProvider's scan steps (the tree never makes one).
package cn.jpush.android.cell;

import android.os.Handler;

public class ScanHandler extends Handler {
}
