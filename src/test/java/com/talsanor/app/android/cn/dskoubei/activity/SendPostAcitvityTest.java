/*
 * Checks that a topic posted through SendPostAcitvity appears in the company's forum. The same
 * intent, carrying only companyId 2, starts both the send screen and CompanyTiebaActivity, so the
 * post and the forum load refer to the same company. The backend keeps the new topic between the
 * two activities.
 */
package com.talsanor.app.android.cn.dskoubei.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talsanor.app.android.cn.dskoubei.BackendSupport;
import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.library.PullToRefreshListView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SendPostAcitvityTest {

    @Before
    public void setUp() {
        BackendSupport.reset();
        BackendSupport.login("koubei");
    }

    @Test
    public void newPostShowsInTheCompanysForum() {
        // as CompanyTiebaActivity and CompanyAdapter start it
        Intent intent = new Intent().putExtra("companyId", "2");
        SendPostAcitvity send = Robolectric.buildActivity(SendPostAcitvity.class, intent).setup().get();
        ((EditText) send.findViewById(R.id.send_post_title)).setText("美佳新品试用");
        ((EditText) send.findViewById(R.id.send_post_context)).setText("试了一周，感觉不错。");
        send.findViewById(R.id.send_post_complete).performClick();
        // Settling lets the post request finish and show the success toast. One more second of
        // looper time then lets the screen close itself.
        BackendSupport.settle();
        assertEquals("发表成功", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_toast)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(send.isFinishing());

        CompanyTiebaActivity forum = Robolectric.buildActivity(CompanyTiebaActivity.class, intent).setup().get();
        BackendSupport.settle();
        ListView list = ((PullToRefreshListView) forum.findViewById(R.id.company_tieba_listview)).getRefreshableView();
        // headers, the choice row, the new topic and 103, the footer
        assertEquals(3 + 2 + 1, list.getCount());
        // Positions 0 to 2 hold the rows before the topics, so position 3 is the first topic.
        // Topics are listed newest first, so that is the new one, ahead of 103.
        TextView title = (TextView) list.getAdapter().getView(3, null, list).findViewById(R.id.company_post_item_title);
        assertEquals("美佳新品试用", title.getText().toString());
    }
}
