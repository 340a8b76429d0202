/*
 * Robolectric tests for the main screen. Each test starts from a reset backend and a fully set-up
 * MainActivity, then checks tab switching, the update-check toast, the ad dialog opening a company
 * page, tab state after the activity is recreated, and the double-back exit. The helper shown()
 * clicks a tab and scans the fragment manager, so every tab check also asserts that exactly one
 * tab fragment is visible.
 */
package com.talsanor.app.android.cn.dskoubei.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.talsanor.app.android.cn.dskoubei.BackendSupport;
import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.dialog.AdsDialog;
import com.talsanor.app.android.cn.dskoubei.fragment.CommentFragment;
import com.talsanor.app.android.cn.dskoubei.fragment.MeFragment;
import com.talsanor.app.android.cn.dskoubei.fragment.PraiseFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    MainActivity main;

    @Before
    public void setUp() {
        // The reset comes before the activity is built, so the requests it makes while starting up
        // hit a fresh backend, and settle() follows before any test inspects what they produced.
        BackendSupport.reset();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BackendSupport.settle();
    }

    @After
    public void tearDown() {
        // isForeground is a static flag on MainActivity, so it is cleared after every test; left
        // set, it would carry into the next test in the same JVM.
        MainActivity.isForeground = false;
    }

    /**
     * Reads the toast text from whichever dialog was shown last, and fails with a
     * NullPointerException if that dialog has no dialog_toast view.
     */
    private static String toast() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_toast)).getText().toString();
    }

    /** Taps a tab, then answers the one of the three tabs' fragments that is not hidden. */
    private Fragment shown(int id) {
        main.findViewById(id).performClick();
        // Idling the main looper runs the fragment transaction posted by the click, so the hidden
        // flags read below are current.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            boolean tab = f instanceof PraiseFragment || f instanceof CommentFragment || f instanceof MeFragment;
            if (tab && !f.isHidden()) {
                // A second visible tab fragment fails here, so the helper rejects overlapping tabs
                // as well as finding the shown one; it returns null when none is visible.
                assertEquals(null, shown);
                shown = f;
            }
        }
        return shown;
    }

    @Test
    public void tabsSwitchFragmentsAndTheUpdateCheckFindsNone() {
        assertTrue(shown(R.id.main_me) instanceof MeFragment);
        assertTrue(shown(R.id.main_comment) instanceof CommentFragment);
        assertTrue(shown(R.id.main_praise) instanceof PraiseFragment);

        boolean said = false;
        // Other dialogs may follow the update check's toast, so every shown dialog is scanned
        // rather than only the latest one.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = (TextView) dialog.findViewById(R.id.dialog_toast);
            said |= text != null && "当前已是最新版".equals(text.getText().toString());
        }
        assertTrue(said);
    }

    @Test
    public void innerAdPopsUpAndItsTapOpensTheCompany() {
        AdsDialog ads = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AdsDialog) ads = (AdsDialog) dialog;
        }
        // If no AdsDialog was shown, ads is still null and this line fails with a
        // NullPointerException rather than an assertion message.
        assertTrue(ads.isShowing());
        ((ViewPager) ads.findViewById(R.id.dialog_viewpager)).getChildAt(0).performClick();
        // The click on the pager's first page is expected to start CompanyActivity for company 3
        // and to close the dialog.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CompanyActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("3", intent.getStringExtra("companyId"));
        assertFalse(ads.isShowing());
        assertEquals("[]", Backend.cleartext().toString());
    }

    @Test
    public void aRecreatedMainScreenShowsOneTabAtATime() {
        // A second activity is built and recreated, replacing the one from setUp, to check that
        // restored fragments never leave two tabs visible at once.
        main = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        BackendSupport.settle();
        assertTrue(shown(R.id.main_me) instanceof MeFragment);
        assertTrue(shown(R.id.main_praise) instanceof PraiseFragment);
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出", toast());
        assertFalse(main.isFinishing());
        // The second press is sent straight after the first without advancing the clock, so it
        // falls inside the exit window and finishes the activity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
    }
}
