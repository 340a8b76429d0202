/*
 * Tests the welcome flow on Robolectric's paused main looper, stepping time with idleFor so the
 * page-turn and launch delays can be passed exactly. On a first run the pager turns a page after 2
 * s, and 2 s later LoginActivity starts with goMain; a login there then leads to MainActivity.
 * Stopping the screen must hold those timers until it shows again. A later run, prepared by
 * writing isFirst=false, shows the ad splash instead, and a tap or the AdsFragment timer decides
 * the next screen.
 */
package com.talsanor.app.android.cn.dskoubei.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.talsanor.app.android.cn.dskoubei.BackendSupport;
import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.fragment.AdsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Before
    public void setUp() {
        BackendSupport.reset();
    }

    @Test
    public void firstRunPagesOnToLoginThenMain() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // After 2 s the pager has moved from page 0 to page 1; the next 2 s launch login.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, ((ViewPager) welcome.findViewById(R.id.welcome_viewpage)).getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent intent = shadowOf(welcome).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("goMain", false));
        assertTrue(welcome.isFinishing());
        // The default here is true, so the assert passes only if the activity stored false,
        // marking the first run as done.
        assertFalse(welcome.getSharedPreferences("settings", 0).getBoolean("isFirst", true));

        // The very intent the welcome screen started is reused, so the goMain extra reaches the
        // login screen as it would in the app.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.login_username)).setText("koubei");
        ((EditText) login.findViewById(R.id.login_password)).setText("123456");
        login.findViewById(R.id.login_login).performClick();
        BackendSupport.settle();
        // The login request is settled first, then 1 s of looper time lets the delayed start of
        // MainActivity run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void leavingTheWelcomePagesHoldsLoginUntilTheyShowAgain() {
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        WelcomeActivity welcome = controller.get();
        ViewPager pager = (ViewPager) welcome.findViewById(R.id.welcome_viewpage);
        // left within the first 2 s: nothing moves on or starts while away
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        controller.pause().stop();
        // Five seconds away is more than both delays together (2 s + 2 s), so any timer left
        // running would show as a page change or a started screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, pager.getCurrentItem());
        assertNull(shadowOf(welcome).getNextStartedActivity());
        // back: the second page, then left on it and back again: login 2 s after it shows
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, pager.getCurrentItem());
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Stopped on the second page for 5 s, the screen still starts nothing.
        assertNull(shadowOf(welcome).getNextStartedActivity());
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Login comes 2 s after the second resume, so the countdown restarts on showing rather
        // than resuming where it stopped.
        assertEquals(LoginActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    /** A later run: the splash with the backend's ad. */
    private ActivityController<WelcomeActivity> laterRun() {
        // commit() writes at once, so the flag is in place before setup reads it and picks the
        // later-run path.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putBoolean("isFirst", false).commit();
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        // Settled so the backend's ad is loaded before a test taps or waits on it.
        BackendSupport.settle();
        return controller;
    }

    /** Waits for AdsFragment's 4 s timer to end, then runs what it sent. */
    private static void endTimer() throws InterruptedException {
        // getAllStackTraces gives the live threads at this moment. Those whose class name begins
        // with AdsFragment's name are joined, so a thread that already ended is simply not in the
        // set.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().startsWith(AdsFragment.class.getName())) thread.join();
        }
        // The timer thread posts to the main looper, so idle() runs what it sent once the join
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void laterRunAdTapOpensItsCompany() throws Exception {
        ActivityController<WelcomeActivity> controller = laterRun();
        WelcomeActivity welcome = controller.get();
        welcome.findViewById(R.id.ads_img).performClick();
        Intent intent = shadowOf(welcome).getNextStartedActivity();
        assertEquals(CompanyActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1", intent.getStringExtra("companyId"));
        assertTrue(intent.getBooleanExtra("goMain", false));
        assertTrue(welcome.isFinishing());
        // The screen is torn down before endTimer, which waits out the 4 s thread so it does not
        // outlive this test.
        controller.pause().stop().destroy();
        endTimer();
    }

    @Test
    public void laterRunWithoutATapOpensMainAfterTheWait() throws Exception {
        WelcomeActivity welcome = laterRun().get();
        // No tap here: only the end of the timer can have started MainActivity.
        endTimer();
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }
}
