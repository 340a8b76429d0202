/*
 * Robolectric test for the invitation reward screen. After the koubei account logs in, the screen
 * is started with no extras and its load is settled. The test then checks the total-reward text
 * and the invited friends listed below the header.
 */
package com.talsanor.app.android.cn.dskoubei.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talsanor.app.android.cn.dskoubei.BackendSupport;
import com.talsanor.app.android.cn.dskoubei.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InvitationAwardActivityTest {

    @Before
    public void setUp() {
        BackendSupport.reset();
        BackendSupport.login("koubei");
    }

    @Test
    public void showsTheRewardTotalAndTheInvitedFriends() {
        // MeFragment's handler starts it without extras
        InvitationAwardActivity activity = Robolectric.buildActivity(InvitationAwardActivity.class).setup().get();
        BackendSupport.settle();
        ListView list = (ListView) activity.findViewById(R.id.invitation_award_listView);
        assertEquals("你已获得100口碑币推荐奖励", activity.got.getText().toString());
        // Two friends follow the header views, so adapter position 1 is the first friend.
        assertEquals(2, list.getCount() - list.getHeaderViewsCount());
        View friend = list.getAdapter().getView(1, null, list);
        assertEquals("13800000003", ((TextView) friend.findViewById(R.id.invitation_list_name)).getText().toString());
        // Each friend row shows that friend's account name and the reward earned for inviting
        // them.
        assertEquals("获100口碑币奖励", ((TextView) friend.findViewById(R.id.invitation_list_score)).getText().toString());
    }
}
