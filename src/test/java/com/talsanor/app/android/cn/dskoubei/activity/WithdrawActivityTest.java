/*
 * Tests the withdraw form as MeFragment opens it with a score extra of 500. Submitting with an
 * empty field shows that field's message in a toast dialog. A full form is stored in the backend's
 * exchanges with the given score. A failed request closes the loading dialog and shows the network
 * message.
 */
package com.talsanor.app.android.cn.dskoubei.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.talsanor.app.android.cn.dskoubei.BackendSupport;
import com.talsanor.app.android.cn.dskoubei.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class WithdrawActivityTest {

    @Before
    public void setUp() {
        BackendSupport.reset();
        BackendSupport.login("koubei");
    }

    @Test
    public void eachEmptyFieldShowsItsMessageAndAFullFormIsApplied() {
        // as MeFragment starts it once its OutLoginDialog is answered "我要钱"
        Activity activity = Robolectric.buildActivity(WithdrawActivity.class,
                new Intent().putExtra("score", 500)).setup().get();
        // The three arrays are parallel and follow the order the form checks its fields. On pass
        // i, fields 0 to i-1 are filled, so the toast must name field i, which shows the check
        // stops at the first empty field in this order.
        int[] fields = {R.id.withdraw_password, R.id.withdraw_person_id, R.id.withdraw_name, R.id.withdraw_bankNum, R.id.withdraw_bank};
        String[] values = {"123456", "110101199001011234", "张三", "6222020200112233445", "工商银行北京西单支行"};
        String[] messages = {"请输入登录密码", "请输入身份证号", "请输入真实姓名", "请输入开户行卡号", "请输入开户银行支行全称"};
        for (int i = 0; i < fields.length; i++) {
            activity.findViewById(R.id.sure_up).performClick();
            assertEquals(messages[i], toast());
            ((EditText) activity.findViewById(fields[i])).setText(values[i]);
        }
        activity.findViewById(R.id.sure_up).performClick();
        // Settled so the submit request reaches the backend before the toast and the stored record
        // are read.
        BackendSupport.settle();
        assertEquals("提现申请已提交", toast());
        JSONObject exchange = Backend.find("exchanges", "userId", "1");
        assertEquals("张三", exchange.getString("cardHolder"));
        assertEquals("工商银行北京西单支行", exchange.getString("bankName"));
        // The record's score is the 500 passed in the intent extra, not a value typed into the
        // form.
        assertEquals(500, exchange.getIntValue("score"));
        assertEquals("[]", Backend.cleartext().toString());
    }

    @Test
    public void aLostConnectionClosesTheLoadingDialogAndSaysSo() {
        // The endpoint is down before the screen is built, so only the submit fails. Each field
        // gets "1", which passes the empty checks.
        Backend.down("/api/common/apply_exchange");
        Activity activity = Robolectric.buildActivity(WithdrawActivity.class,
                new Intent().putExtra("score", 500)).setup().get();
        int[] fields = {R.id.withdraw_password, R.id.withdraw_person_id, R.id.withdraw_name, R.id.withdraw_bankNum, R.id.withdraw_bank};
        for (int field : fields) ((EditText) activity.findViewById(field)).setText("1");
        activity.findViewById(R.id.sure_up).performClick();
        BackendSupport.settle();
        assertEquals("请检查网络设置", toast());
        // loading() false shows the progress dialog opened for the submit was dismissed on
        // failure.
        assertFalse(BackendSupport.loading());
    }

    private static String toast() {
        // Reads the newest dialog, so it must be the toast and not a dialog shown after it.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_toast)).getText().toString();
    }
}
