/*
 * Checks that tapping the share button on a company page raises the logged-in user's backend score
 * by exactly 5. The score is read before the page opens and again after the click has settled.
 */
package com.talsanor.app.android.cn.dskoubei.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.talsanor.app.android.cn.dskoubei.BackendSupport;
import com.talsanor.app.android.cn.dskoubei.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Before
    public void setUp() {
        BackendSupport.reset();
    }

    @Test
    public void sharingTheCompanyPageEarnsTheUserCoins() {
        BackendSupport.login("koubei");
        int before = Backend.user("koubei").getIntValue("score");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CompanyActivity.class);
        intent.putExtra("companyId", "1");
        CompanyActivity activity = Robolectric.buildActivity(CompanyActivity.class, intent).setup().get();
        // Settle once after setup so the page's own loading calls are done before the tap. Then
        // the second settle covers only the share report.
        BackendSupport.settle();

        activity.findViewById(R.id.company_share).performClick();
        BackendSupport.settle();

        assertEquals(before + 5, Backend.user("koubei").getIntValue("score"));
    }
}
