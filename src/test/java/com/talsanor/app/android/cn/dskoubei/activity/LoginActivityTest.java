/*
 * Robolectric tests for the login screen, built as the profile tab opens it, with no goMain extra.
 * login() types an account and password, taps the button and settles the request. toast() reads
 * the latest dialog's toast. The tests check the empty-field messages, a wrong password, and a
 * lost connection that leaves the button usable. They also check that a successful login stores
 * the session and closes the screen.
 */
package com.talsanor.app.android.cn.dskoubei.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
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
public class LoginActivityTest {

    /**
     * Rebuilt before each test, so every test starts from an empty form.
     */
    LoginActivity login;

    @Before
    public void setUp() {
        BackendSupport.reset();
        // as MeFragment opens it: no goMain
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** ToastDialog's message, from the packaged dialog_toast_message layout. */
    private static String toast() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_toast)).getText().toString();
    }

    private void login(String account, String password) {
        ((EditText) login.findViewById(R.id.login_username)).setText(account);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_login).performClick();
        BackendSupport.settle();
    }

    @Test
    public void emptyAccountOrPasswordShowsItsMessage() {
        // Each empty field is caught before any token is set, so KouBei.USERTOKEN stays empty.
        login("", "123456");
        assertEquals("用户名不能为空", toast());
        login("koubei", "");
        assertEquals("密码不能为空", toast());
        assertEquals("", KouBei.USERTOKEN);
    }

    @Test
    public void wrongPasswordShowsTheBackendsMessage() {
        login("koubei", "654321");
        assertEquals("用户名或密码错误", toast());
        assertEquals("", KouBei.USERTOKEN);
        assertFalse(login.isFinishing());
    }

    @Test
    public void aLostConnectionSaysSoAndLetsTheUserTryAgain() {
        // Requests to the login path fail from here. The attempt must end with the network toast
        // and the loading dialog closed.
        Backend.down("/api/user/login");
        login("koubei", "123456");
        assertEquals("请检查网络设置", toast());
        assertFalse(BackendSupport.loading());
        assertTrue(login.findViewById(R.id.login_login).isClickable());
    }

    @Test
    public void successSavesTheSessionAndReturns() {
        login("koubei", "123456");
        assertEquals("登录成功！", toast());
        // The session is saved in the user preferences, and the password is not among them.
        SharedPreferences sp = login.getSharedPreferences("user", 0);
        assertEquals("token-koubei", sp.getString("token", ""));
        assertNull(sp.getString("password", null));
        assertEquals("koubei", sp.getString("name", ""));
        assertEquals("500", sp.getString("score", ""));
        assertEquals("token-koubei", KouBei.USERTOKEN);
        assertEquals("1", KouBei.USERID);
        // The screen finishes after a short delay, which idling one second runs. Without goMain,
        // nothing else is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("[]", Backend.cleartext().toString());
    }
}
