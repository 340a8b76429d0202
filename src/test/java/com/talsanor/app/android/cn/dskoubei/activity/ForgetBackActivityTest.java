/*
 * Robolectric tests for the password-reset screen. The first test requests an SMS code, reads it
 * back from the backend and sets a new password. It then drives LoginActivity to show that only
 * the new password signs in and sets KouBei.USERTOKEN. The second test makes the reset request
 * fail and checks the error path. toast() reads the newest dialog's toast text, and fill() types
 * into a field found by id.
 */
package com.talsanor.app.android.cn.dskoubei.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.talsanor.app.android.cn.dskoubei.BackendSupport;
import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.tool.KouBei;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class ForgetBackActivityTest {

    @Before
    public void setUp() {
        BackendSupport.reset();
    }

    /**
     * Reads whichever dialog opened last, so it must run right after the step whose toast is being
     * checked.
     */
    private static String toast() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_toast)).getText().toString();
    }

    private static void fill(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Each call builds a fresh LoginActivity for the account koubei and returns the toast that the
     * attempt produced.
     */
    private static String login(String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        fill(login, R.id.login_username, "koubei");
        fill(login, R.id.login_password, password);
        login.findViewById(R.id.login_login).performClick();
        BackendSupport.settle();
        return toast();
    }

    @Test
    public void resetPasswordThenOnlyTheNewOneLogsIn() {
        ForgetBackActivity forget = Robolectric.buildActivity(ForgetBackActivity.class).setup().get();
        fill(forget, R.id.register_phone, "13800000001");
        forget.findViewById(R.id.register_send_identifying_code).performClick();
        BackendSupport.settle();
        // The code is read from the backend for this number, so the send step must have settled
        // first.
        fill(forget, R.id.register_identifying_code, Backend.smsCode("13800000001"));
        fill(forget, R.id.register_password, "new456");
        fill(forget, R.id.register_password_repeat, "new456");
        forget.findViewById(R.id.register_register).performClick();
        BackendSupport.settle();
        assertEquals("密码重置成功", toast());
        // The screen finishes after a delay, and idling the main looper for one second runs it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(forget.isFinishing());

        assertEquals("用户名或密码错误", login("123456"));
        // A failed login leaves the stored token empty.
        assertEquals("", KouBei.USERTOKEN);
        assertEquals("登录成功！", login("new456"));
        assertEquals("token-koubei", KouBei.USERTOKEN);
        assertEquals("[]", Backend.cleartext().toString());
    }

    @Test
    public void aLostConnectionClosesTheLoadingDialogAndSaysSo() {
        Backend.down("/api/user/reset_password");
        ForgetBackActivity forget = Robolectric.buildActivity(ForgetBackActivity.class).setup().get();
        fill(forget, R.id.register_phone, "13800000001");
        // Any code will do here, because the reset request to that path is made to fail.
        fill(forget, R.id.register_identifying_code, "123456");
        fill(forget, R.id.register_password, "new456");
        fill(forget, R.id.register_password_repeat, "new456");
        forget.findViewById(R.id.register_register).performClick();
        BackendSupport.settle();
        assertEquals("请检查网络设置", toast());
        // The loading dialog must be closed after the failure.
        assertFalse(BackendSupport.loading());
    }
}
