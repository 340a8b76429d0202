// Stand-in for the Ping++ payment screen (a billing service, not rebuilt here). The app starts it
// as <package>.wxapi.WXPayEntryActivity (a manifest alias) with the charge in the extra
// "com.pingplusplus.android.PaymentActivity.CHARGE". It takes no payment: it finishes at once with
// RESULT_OK and pay_result "fail" (unpaid). Only a test's own call to setPaid(true) makes it
// answer "success".
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PaymentActivity extends Activity {

    private static boolean paid = false;

    /** For tests only: whether the next payments answer paid. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        result.putExtra("pay_result", paid ? "success" : "fail");
        setResult(RESULT_OK, result);
        finish();
    }
}
