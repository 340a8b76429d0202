/*
 * Checks the new-message badges end to end. A logged-in user opens MainActivity, and a broadcast
 * shaped like a JPush custom message with an elite extra must make the main and Me tab badges
 * appear. Opening My Posts from the Me tab must hide the Me badge and store newImfor as false. The
 * main badge must be gone once MainActivity pauses and resumes. tearDown clears the static
 * MainActivity.isForeground, so the next test does not inherit it.
 */
package com.talsanor.app.android.cn.dskoubei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import cn.jpush.android.api.JPushInterface;

import com.talsanor.app.android.cn.dskoubei.activity.MainActivity;
import com.talsanor.app.android.cn.dskoubei.activity.MePostActivity;
import com.talsanor.app.android.cn.dskoubei.fragment.MeFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class JPushTest {

    @Before
    public void setUp() {
        BackendSupport.reset();
    }

    @After
    public void tearDown() {
        MainActivity.isForeground = false;
    }

    @Test
    public void pushedEliteMessageMarksMainAndMeTabUntilMyPostsOpen() {
        BackendSupport.login("koubei");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Lets the startup backend calls and posted work finish before any badge is read.
        BackendSupport.settle();
        View meTab = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MeFragment) meTab = f.getView();
        }
        assertEquals(View.GONE, main.findViewById(R.id.main_newImfor).getVisibility());

        // as the JPush SDK delivers a custom message to the app's receiver
        Intent push = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED)
                .addCategory(main.getPackageName())
                .putExtra(JPushInterface.EXTRA_MESSAGE, "精华帖")
                .putExtra(JPushInterface.EXTRA_EXTRA, "{\"elite\":1}");
        RuntimeEnvironment.getApplication().sendBroadcast(push);
        // sendBroadcast only queues delivery. Idling the main looper runs the receiver and
        // anything it posts, so the badges can be checked right after.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_newImfor).getVisibility());
        assertEquals(View.VISIBLE, meTab.findViewById(R.id.me_me_newImfor).getVisibility());

        meTab.findViewById(R.id.me_me_post).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MePostActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(View.GONE, meTab.findViewById(R.id.me_me_newImfor).getVisibility());
        assertFalse(main.getSharedPreferences("user", 0).getBoolean("newImfor", true));
        Robolectric.buildActivity(MePostActivity.class, intent).setup();
        BackendSupport.settle();
        // The main badge is checked only after a pause and resume of MainActivity, after
        // MePostActivity has loaded and its calls have settled.
        controller.pause().resume();
        assertEquals(View.GONE, main.findViewById(R.id.main_newImfor).getVisibility());
    }
}
