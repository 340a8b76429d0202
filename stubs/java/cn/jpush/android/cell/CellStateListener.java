// Stand-in for a JPush SDK internal: follows cell changes for CellInfoCollector (nothing here).
package cn.jpush.android.cell;

import android.telephony.PhoneStateListener;

public class CellStateListener extends PhoneStateListener {

    public CellStateListener(CellInfoCollector collector) {
    }
}
