/*
 * Tests the Me tab of MainActivity while logged out, logged in and after a logout. openMeTab
 * builds the main screen, switches to the tab and keeps the fragment's root view in me for the
 * helpers. tap returns the next started intent, or null when the entry only opened a dialog. shows
 * returns a text only while it is visible, so a null result means hidden. tearDown sets the static
 * MainActivity.isForeground back to false after each test.
 */
package com.talsanor.app.android.cn.dskoubei.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.talsanor.app.android.cn.dskoubei.BackendSupport;
import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.activity.AboutActivity;
import com.talsanor.app.android.cn.dskoubei.activity.InvitationAwardActivity;
import com.talsanor.app.android.cn.dskoubei.activity.LoginActivity;
import com.talsanor.app.android.cn.dskoubei.activity.MainActivity;
import com.talsanor.app.android.cn.dskoubei.activity.MeAttentionActivity;
import com.talsanor.app.android.cn.dskoubei.activity.MeDetailActivity;
import com.talsanor.app.android.cn.dskoubei.activity.MePostActivity;
import com.talsanor.app.android.cn.dskoubei.activity.MePraiseActivity;
import com.talsanor.app.android.cn.dskoubei.activity.PointDetailActivity;
import com.talsanor.app.android.cn.dskoubei.activity.RechargeActivity;
import com.talsanor.app.android.cn.dskoubei.activity.WebViewActivity;
import com.talsanor.app.android.cn.dskoubei.activity.WithdrawActivity;
import com.talsanor.app.android.cn.dskoubei.tool.KouBei;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MeFragmentTest {

    MainActivity main;
    View me;

    @Before
    public void setUp() {
        BackendSupport.reset();
    }

    @After
    public void tearDown() {
        MainActivity.isForeground = false;
    }

    /** MainActivity with its third tab, the Me tab, shown. */
    private void openMeTab() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_me).performClick();
        BackendSupport.settle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Keeps the view of a MeFragment found among the manager's fragments; the tab click
            // above is what adds it.
            if (f instanceof MeFragment) me = f.getView();
        }
    }

    /** Taps an entry and answers the screen it started. */
    private Intent tap(int id) {
        me.findViewById(id).performClick();
        // idle() runs anything the click posted to the main looper before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivity();
    }

    private String shows(int id) {
        TextView view = (TextView) me.findViewById(id);
        // A hidden view gives null even if it still holds text, so assertNull checks visibility,
        // not content.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void loggedOutEveryEntryLeadsToLogin() {
        openMeTab();
        assertEquals("登录", shows(R.id.me_login));
        assertNull(shows(R.id.me_username));
        // Logged out, all eleven entries, recharge and withdraw included, lead to LoginActivity.
        int[] entries = {R.id.me_login, R.id.me_avatar, R.id.login_relative, R.id.me_recharge, R.id.me_withdraw,
                R.id.me_me_praise, R.id.me_me_attention, R.id.me_me_post, R.id.me_point_detail,
                R.id.me_invitation_award, R.id.me_about_us};
        for (int id : entries) {
            assertEquals(LoginActivity.class.getName(), tap(id).getComponent().getClassName());
        }
    }

    @Test
    public void loggedInShowsTheUserAndEachEntryOpensItsScreen() {
        BackendSupport.login("koubei");
        // The stored score is "0", yet the tab must show "500", so the shown value has to come
        // from the backend after settling, not from preferences.
        RuntimeEnvironment.getApplication().getSharedPreferences("user", 0).edit().putString("score", "0").commit();
        openMeTab();
        assertEquals("koubei", shows(R.id.me_username));
        assertEquals("500", shows(R.id.me_point));
        assertNull(shows(R.id.me_login));

        int[] entries = {R.id.me_avatar, R.id.login_relative, R.id.me_earn_point_button, R.id.me_recharge,
                R.id.me_me_praise, R.id.me_me_attention, R.id.me_me_post, R.id.me_point_detail,
                R.id.me_invitation_award, R.id.me_about_us};
        // The arrays are parallel; the avatar and the login row both open MeDetailActivity.
        Class<?>[] screens = {MeDetailActivity.class, MeDetailActivity.class, WebViewActivity.class, RechargeActivity.class,
                MePraiseActivity.class, MeAttentionActivity.class, MePostActivity.class, PointDetailActivity.class,
                InvitationAwardActivity.class, AboutActivity.class};
        for (int i = 0; i < entries.length; i++) {
            assertEquals(screens[i].getName(), tap(entries[i]).getComponent().getClassName());
        }

        // Withdraw starts nothing at first and only opens a confirm dialog. Its positive button
        // starts WithdrawActivity with the score the tab shows, 500.
        assertNull(tap(R.id.me_withdraw));
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        Intent withdraw = shadowOf(main).getNextStartedActivity();
        assertEquals(WithdrawActivity.class.getName(), withdraw.getComponent().getClassName());
        assertEquals(500, withdraw.getIntExtra("score", 0));
    }

    @Test
    public void logoutClearsTheSession() {
        BackendSupport.login("koubei");
        openMeTab();
        assertNull(tap(R.id.me_out_login));
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        // Logout empties the stored token but keeps the username. It also clears the static
        // KouBei.USERTOKEN, so entries need login again.
        assertEquals("", main.getSharedPreferences("user", 0).getString("token", ""));
        assertEquals("koubei", main.getSharedPreferences("user", 0).getString("username", ""));
        assertEquals("", KouBei.USERTOKEN);
        assertNull(shows(R.id.me_username));
        assertEquals(LoginActivity.class.getName(), tap(R.id.me_me_post).getComponent().getClassName());
    }
}
