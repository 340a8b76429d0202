/*
 * Walks the app from the launcher activity through every screen it goes on to start. Each pass
 * settles backend work, saves a PNG of the current screen, and fills in and submits the login form
 * if the screen has one. It then waits for the next started activity and builds it. The run ends
 * at the first screen that starts nothing. Native graphics mode makes view.draw produce real
 * pixels.
 */
package com.talsanor.app.android.cn.dskoubei;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.talsanor.app.android.cn.dskoubei.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start (not a test): mvn -B test -Dtest=Start. Starts the backend stand-in, launches the
 * launcher on a first run, lets it go on through the welcome pages and login to MainActivity with
 * its tabs loaded, and writes a PNG of each screen to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        BackendSupport.reset();
        Activity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        int screen = 0;
        while (activity != null) {
            BackendSupport.settle();
            png(activity, ++screen);
            if (activity.findViewById(R.id.login_login) != null) {
                ((EditText) activity.findViewById(R.id.login_username)).setText("koubei");
                ((EditText) activity.findViewById(R.id.login_password)).setText("123456");
                activity.findViewById(R.id.login_login).performClick();
                BackendSupport.settle();
            }
            Intent next = null;
            // Each pass moves the main looper's clock one second ahead, so delayed posts fire. Ten
            // passes cap the wait at ten simulated seconds per screen.
            for (int i = 0; i < 10 && next == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                BackendSupport.settle();
                next = shadowOf(activity).getNextStartedActivity();
            }
            activity = next == null ? null
                    : Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
    }

    private static void png(Activity activity, int screen) throws Exception {
        View view = activity.getWindow().getDecorView();
        // setup has laid out the decor view, so its size is the screenshot size. A zero width or
        // height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Files are named by screen order, e.g. 1-WelcomeActivity.png. The target directory must
        // already exist, or the stream cannot be opened.
        File file = new File("target", screen + "-" + activity.getClass().getSimpleName() + ".png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("start: " + file);
    }
}
