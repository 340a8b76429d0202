/*
 * Checks the recharge screen. The price follows the coin count. A payment runs from the channel
 * click through the payment activity's result back to the app, which then learns from the backend
 * whether the charge is paid. setUp resets the backend and the payment flag, makes AsyncTask run
 * inline and starts the activity. pay carries one charge through that whole round trip and returns
 * its id.
 */
package com.talsanor.app.android.cn.dskoubei.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pingplusplus.android.PaymentActivity;
import com.talsanor.app.android.cn.dskoubei.BackendSupport;
import com.talsanor.app.android.cn.dskoubei.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.Executor;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class RechargeActivityTest {

    RechargeActivity activity;

    @Before
    public void setUp() {
        BackendSupport.reset();
        BackendSupport.login("koubei");
        // PaymentActivity's paid flag is static, so it is cleared before each test.
        PaymentActivity.setPaid(false);
        // the pay request's AsyncTask runs at once
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable command) {
                command.run();
            }
        });
        activity = Robolectric.buildActivity(RechargeActivity.class,
                new Intent().putExtra("userId", "1").putExtra("title", 0)).setup().get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String toast() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_toast)).getText().toString();
    }

    /** Pays through a channel: the charge goes to the Ping++ stand-in, whose answer comes back; the charge's id. */
    private String pay(int channel, boolean markPaid) {
        activity.findViewById(channel).performClick();
        BackendSupport.settle();
        // The app starts the payment for a result. Its intent carries the charge as JSON under the
        // PaymentActivity CHARGE extra, and the id is read from there.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(activity.getPackageName() + ".wxapi.WXPayEntryActivity", request.getComponent().getClassName());
        String id = JSON.parseObject(request.getStringExtra("com.pingplusplus.android.PaymentActivity.CHARGE")).getString("id");
        // Marking the charge paid before the payment activity returns decides which outcome the
        // app reports when it checks the charge afterwards.
        if (markPaid) Backend.markPaid(id);
        Activity payment = Robolectric.buildActivity(PaymentActivity.class, request).setup().get();
        // The payment activity's result code and intent are handed back to the app by hand. The
        // settle that follows lets the app's follow-up request and toast complete.
        shadowOf(activity).receiveResult(request, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
        BackendSupport.settle();
        return id;
    }

    @Test
    public void theCoinCountGivesThePriceAndANonNumberItsMessage() {
        assertEquals("koubei", text(R.id.recharge_username));
        ((EditText) activity.findViewById(R.id.recharge_count)).setText("250");
        // The price is the count divided by 100, so 250 coins show 2.5元.
        assertEquals("2.5元", text(R.id.recharge_money));
        ((EditText) activity.findViewById(R.id.recharge_count)).setText("2.5");
        // 2.5 is not a whole number, so the screen shows the message and resets the price to 0.0元.
        assertEquals("请输入合法字符，且不含小数（纯数字）", toast());
        assertEquals("0.0元", text(R.id.recharge_money));
    }

    @Test
    public void aPaymentStaysUnpaidUntilTheBackendIsPaid() {
        ((EditText) activity.findViewById(R.id.recharge_count)).setText("300");
        JSONObject charge = Backend.find("charges", "id", pay(R.id.recharge_alipay, false));
        assertEquals("alipay", charge.getString("channel"));
        // The charge records the channel of the button pressed and the coin count as its amount.
        // It stays unpaid because markPaid was not called for it.
        assertEquals(300, charge.getIntValue("amount"));
        assertFalse(charge.getBooleanValue("paid"));
        assertEquals("还未支付成功或平台还未callback", toast());

        // only the test's own call pays a charge
        pay(R.id.recharge_weixin, true);
        assertEquals("支付成功", toast());
        assertEquals(800, Backend.user("koubei").getIntValue("score"));
    }
}
