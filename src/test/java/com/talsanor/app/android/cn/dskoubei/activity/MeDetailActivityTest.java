/*
 * Robolectric tests for the profile details screen of the logged-in user. Name and signature edits
 * go through a second screen: change() clicks a row, builds MeDetailChangeActivity from the intent
 * recorded for a result, submits the new text, and hands that screen's result back to the details
 * screen. Each edit is then checked in four places: the visible text, the backend user record, the
 * "user" shared preferences and the static KouBei fields. Gender is changed through a dialog
 * instead, and one test covers a failed update and a garbled one.
 */
package com.talsanor.app.android.cn.dskoubei.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talsanor.app.android.cn.dskoubei.BackendSupport;
import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.dialog.ChangeGenderDialog;
import com.talsanor.app.android.cn.dskoubei.dialog.ToastDialog;
import com.talsanor.app.android.cn.dskoubei.tool.KouBei;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class MeDetailActivityTest {

    MeDetailActivity meDetail;
    /**
     * The preferences file is opened with mode 0 (private); the tests check that the screen writes
     * each edited value into it.
     */
    SharedPreferences sp;

    @Before
    public void setUp() {
        BackendSupport.reset();
        BackendSupport.login("koubei");
        // as MeFragment opens it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MeDetailActivity.class).putExtra("isLogin", true);
        meDetail = Robolectric.buildActivity(MeDetailActivity.class, intent).setup().get();
        sp = meDetail.getSharedPreferences("user", 0);
    }

    private String text(int id) {
        return ((TextView) meDetail.findViewById(id)).getText().toString();
    }

    /** Taps a row, changes its text in MeDetailChangeActivity and hands the result back. */
    private void change(int row, String value) {
        meDetail.findViewById(row).performClick();
        // Robolectric records the startActivityForResult call instead of launching anything, so
        // the change screen is built by hand from the recorded intent.
        ShadowActivity.IntentForResult started = shadowOf(meDetail).getNextStartedActivityForResult();
        MeDetailChangeActivity change = Robolectric.buildActivity(MeDetailChangeActivity.class, started.intent).setup().get();
        ((EditText) change.findViewById(R.id.me_detail_change_result)).setText(value);
        change.findViewById(R.id.me_detail_change_complete).performClick();
        BackendSupport.settle();
        // Advancing the main looper by one second runs main-thread work scheduled within that
        // time, and the finishing check below depends on it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(change.isFinishing());
        // Delivering the result by hand is what lets the details screen react; the text checks
        // made after change() depend on it.
        shadowOf(meDetail).receiveResult(started.intent, shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());
    }

    @Test
    public void nameAndSignatureChangeInTheBackendAndTheSession() {
        assertEquals("koubei", text(R.id.me_detail_name));
        change(R.id.me_detail_name_change, "口碑君");
        assertEquals("口碑君", text(R.id.me_detail_name));
        assertEquals("口碑君", Backend.user("1").getString("username"));
        // The empty default means a key that was never written fails the check instead of passing
        // by chance.
        assertEquals("口碑君", sp.getString("name", ""));
        assertEquals("口碑君", KouBei.USERNAME);

        change(R.id.me_detail_personality_signature_change, "说真话");
        assertEquals("说真话", text(R.id.me_detail_personality_signature));
        assertEquals("说真话", Backend.user("1").getString("signature"));
        assertEquals("说真话", sp.getString("signature", ""));
        assertEquals("说真话", KouBei.USERSIGNATURE);
        assertEquals("[]", Backend.cleartext().toString());
    }

    @Test
    public void aFailedOrGarbledUpdateSaysSoAndLetsTheUserTryAgain() {
        meDetail.findViewById(R.id.me_detail_name_change).performClick();
        Intent intent = shadowOf(meDetail).getNextStartedActivityForResult().intent;
        MeDetailChangeActivity change = Robolectric.buildActivity(MeDetailChangeActivity.class, intent).setup().get();
        ((EditText) change.findViewById(R.id.me_detail_change_result)).setText("口碑君");
        View complete = change.findViewById(R.id.me_detail_change_complete);
        // With the update endpoint down, the submit fails, and the complete button must stay
        // clickable so the user can submit again.
        Backend.down("/api/user/update");
        complete.performClick();
        BackendSupport.settle();
        assertEquals("请检查网络设置", BackendSupport.dialogText(ToastDialog.class, R.id.dialog_toast));
        assertFalse(BackendSupport.loading());
        assertTrue(complete.isClickable());

        // The second attempt starts from a freshly reset backend with the user logged in again.
        BackendSupport.reset();
        BackendSupport.login("koubei");
        Backend.garble("/api/user/update");
        complete.performClick();
        BackendSupport.settle();
        assertFalse(BackendSupport.loading());
        assertTrue(complete.isClickable());
        // The garbled reply must neither leave loading on nor change the stored name.
        assertEquals("koubei", Backend.user("1").getString("username"));
    }

    @Test
    public void genderChangesInTheBackendAndTheSession() {
        // The starting user is male, so picking the woman option is a real change.
        assertEquals("男", text(R.id.me_detail_gender));
        meDetail.findViewById(R.id.me_detail_gender_change).performClick();
        ChangeGenderDialog dialog = (ChangeGenderDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.woman).performClick();
        BackendSupport.settle();
        assertEquals("女", text(R.id.me_detail_gender));
        // False stands for female in the backend's sex field, in the gender preference and in
        // KouBei.USERGENDER alike.
        assertFalse(Backend.user("1").getBooleanValue("sex"));
        // The default of true means a gender key that was never written cannot pass this check.
        assertFalse(sp.getBoolean("gender", true));
        assertFalse(KouBei.USERGENDER);
        assertEquals("[]", Backend.cleartext().toString());
    }
}
