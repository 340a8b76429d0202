/*
 * Exercises registration: sending an SMS code, submitting the form, storing the session and moving
 * on, plus the failure and validation messages. setUp starts the screen the way the login screen
 * does, with goMain false. submit fills the four fields, presses register, settles and returns the
 * latest toast, so each rule is checked by the message it leaves.
 */
package com.talsanor.app.android.cn.dskoubei.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    /**
     * An eleven-digit number, which passes the phone check. The ten-digit one in
     * rulesShowTheirMessages does not.
     */
    static final String PHONE = "13900000009";
    RegisterActivity register;

    @Before
    public void setUp() {
        BackendSupport.reset();
        // as LoginActivity opens it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class).putExtra("goMain", false);
        register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
    }

    private static String toast() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_toast)).getText().toString();
    }

    private void fill(int id, String text) {
        ((EditText) register.findViewById(id)).setText(text);
    }

    private String submit(String phone, String code, String password, String repeat) {
        fill(R.id.register_phone, phone);
        fill(R.id.register_identifying_code, code);
        fill(R.id.register_password, password);
        fill(R.id.register_password_repeat, repeat);
        register.findViewById(R.id.register_register).performClick();
        BackendSupport.settle();
        // Only the latest dialog is read, so a step that raised no dialog would return an earlier
        // toast.
        return toast();
    }

    @Test
    public void registerSavesTheSessionAndOpensMeDetail() {
        fill(R.id.register_phone, PHONE);
        Button send = (Button) register.findViewById(R.id.register_send_identifying_code);
        send.performClick();
        BackendSupport.settle();
        // Two seconds of main-looper time after sending the code leave the button at 58, so the
        // countdown drops one per second from 60 (60 − 2 = 58).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("(58)重新获取", send.getText().toString());
        ((CheckBox) register.findViewById(R.id.register_isread)).setChecked(true);
        // The code is the one the backend issued for this phone, so registering depends on the
        // earlier send.
        assertEquals("注册成功，欢迎来到直销口碑！", submit(PHONE, Backend.smsCode(PHONE), "abc123", "abc123"));

        String token = Backend.user(PHONE).getString("token");
        // The token is kept in two places, the "user" SharedPreferences and the static
        // KouBei.USERTOKEN. Both must match the token the backend gave the new user.
        assertEquals(token, register.getSharedPreferences("user", 0).getString("token", ""));
        assertEquals(token, KouBei.USERTOKEN);
        // One more second of looper time lets the delayed step open MeDetailActivity and finish
        // the register screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(MeDetailActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
        assertTrue(register.isFinishing());
        assertEquals("[]", Backend.cleartext().toString());
    }

    @Test
    public void aLostConnectionClosesTheLoadingDialogAndSaysSo() {
        Backend.down("/api/user/register");
        ((CheckBox) register.findViewById(R.id.register_isread)).setChecked(true);
        // The register endpoint is down, so the network toast shows, the loading dialog closes and
        // no token is stored.
        assertEquals("请检查网络设置", submit(PHONE, "123456", "abc123", "abc123"));
        assertFalse(BackendSupport.loading());
        assertEquals("", KouBei.USERTOKEN);
    }

    @Test
    public void rulesShowTheirMessages() {
        // A ten-digit number is refused when the code is requested, and the backend then holds no
        // code for it.
        fill(R.id.register_phone, "1390000000");
        register.findViewById(R.id.register_send_identifying_code).performClick();
        BackendSupport.settle();
        assertEquals("请正确输入手机号后再点击发送验证码", toast());
        assertNull(Backend.smsCode("1390000000"));

        // The rules apply in this order: empty fields, then mismatched passwords, then the unread
        // agreement. Each call passes the earlier rules, and the mismatch is reported even with
        // the agreement still unticked.
        assertEquals("手机号码、验证码或密码不能为空！", submit(PHONE, "123456", "", ""));
        assertEquals("两次输入密码不相同，请重新输入", submit(PHONE, "123456", "abc123", "abc124"));
        assertEquals("请先阅读用户协议并同意", submit(PHONE, "123456", "abc123", "abc123"));
        assertEquals("", KouBei.USERTOKEN);

        // The agreement link opens WebViewActivity with the agreement page's URL as its url extra.
        register.findViewById(R.id.register_user_agreement).performClick();
        Intent intent = shadowOf(register).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://www.app-portal.example/h5/agreement", intent.getStringExtra("url"));
    }
}
