package com.talsanor.app.android.cn.dskoubei;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.talsanor.app.android.cn.dskoubei.dialog.LoadingDialog;
import com.talsanor.app.android.cn.dskoubei.http.ConnectionPostThread;
import com.talsanor.app.android.cn.dskoubei.tool.KouBei;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;

/**
 * Tests' side of the backend stand-in (stubs/server/backend/Backend): reset() from @Before,
 * login() for a seed user, settle() after anything that calls the backend. Backend itself gives
 * smsCode(mobile), markPaid(chargeId), state() and user(key).
 */
public final class BackendSupport {

    private BackendSupport() {
    }

    /** Starts the stand-in (once per JVM), puts its seed data back and logs the app out. */
    public static void reset() {
        Backend.start();
        Backend.reset();
        // KouBei's statics outlive a test, so without this a login from one test would leak into
        // the next.
        KouBei.USERTOKEN = "";
        KouBei.USERID = "0";
        KouBei.USERNAME = "";
        KouBei.USERAVATAR = "";
        KouBei.USERSCORE = "0";
        KouBei.USERSIGNATURE = "";
        KouBei.USERGENDER = false;
    }

    /**
     * Logs a seed user in (by userId, username or mobile) as LoginActivity does: KouBei and the
     * "user" preferences. Returns the token.
     */
    public static String login(String account) {
        JSONObject user = Backend.user(account);
        KouBei.USERID = user.getString("userId");
        KouBei.USERNAME = user.getString("username");
        KouBei.USERAVATAR = user.getString("avatar");
        KouBei.USERSCORE = user.getString("score");
        KouBei.USERSIGNATURE = user.getString("signature");
        KouBei.USERTOKEN = user.getString("token");
        KouBei.USERGENDER = user.getBooleanValue("sex");
        SharedPreferences.Editor editor = RuntimeEnvironment.getApplication().getSharedPreferences("user", 0).edit();
        editor.putString("userId", KouBei.USERID);
        editor.putString("name", KouBei.USERNAME);
        editor.putString("avatar", KouBei.USERAVATAR);
        editor.putString("score", KouBei.USERSCORE);
        editor.putString("signature", KouBei.USERSIGNATURE);
        editor.putString("token", KouBei.USERTOKEN);
        editor.putBoolean("gender", KouBei.USERGENDER);
        // "username" stores the account as typed (id, name or mobile), while the display name goes
        // under "name".
        editor.putString("username", account);
        // commit writes synchronously, so the preferences are in place before the caller builds an
        // activity that reads them.
        editor.commit();
        return KouBei.USERTOKEN;
    }

    /** Posts a form (name, value, name, value...) to the stand-in as the app does, and waits for it. */
    public static void post(String url, String... form) {
        List<NameValuePair> p = new ArrayList<NameValuePair>();
        // The form must come in pairs; an odd length throws on form[i + 1].
        for (int i = 0; i < form.length; i += 2) p.add(new BasicNameValuePair(form[i], form[i + 1]));
        new ConnectionPostThread(url, p, false, null).start();
        settle();
    }

    /** Runs the main looper and waits for the app's backend calls (ConnectionPostThread) until neither has work left. */
    public static void settle() {
        // This loops because looper callbacks can start new backend calls, and finished calls post
        // their results back to the looper. It returns only after a pass that joined nothing and
        // left the looper idle.
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean waited = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread instanceof ConnectionPostThread && thread.isAlive()) {
                    try {
                        // Each call gets up to 20 seconds; one still running after that fails the
                        // test instead of hanging it.
                        thread.join(20000);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                    if (thread.isAlive()) throw new AssertionError("a backend call did not finish");
                    waited = true;
                }
            }
            if (!waited && shadowOf(Looper.getMainLooper()).isIdle()) return;
        }
    }

    /** The text of a TextView below root. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A short touch near the top left of a view, as a finger's tap. */
    public static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // Down and up come at the same point 50 ms apart, well short of a long press; the view
        // must extend past 20px for the point to land on it.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));
    }

    /** Whether a LoadingDialog is still up. */
    public static boolean loading() {
        // Shown dialogs include ones since dismissed, hence the isShowing check.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof LoadingDialog && dialog.isShowing()) return true;
        }
        return false;
    }

    /** A text of the last shown dialog of that type. */
    public static String dialogText(Class<? extends Dialog> type, int id) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // At least one dialog of that type must have been shown, or the index reaches -1 and get
        // throws.
        for (int i = shown.size() - 1; ; i--) {
            if (type.isInstance(shown.get(i))) return text(shown.get(i).getWindow().getDecorView(), id);
        }
    }
}
