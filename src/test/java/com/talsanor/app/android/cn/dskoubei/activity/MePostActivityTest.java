/*
 * Robolectric tests for the logged-in user's "my posts" screen, which has a topics tab and a
 * replies tab over one pull-to-refresh list. open() builds the screen for user 1, and tests call
 * it again after posting extra topics so that the first load includes them. The tests check which
 * post each row opens, that paging stops at the end, that switching tabs during or after a load
 * shows each tab's rows once, and that a failed pull-up keeps the rows already shown.
 */
package com.talsanor.app.android.cn.dskoubei.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.talsanor.app.android.cn.dskoubei.BackendSupport;
import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.dialog.HttpErrorDialog;
import com.talsanor.app.android.cn.dskoubei.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class MePostActivityTest {

    MePostActivity activity;
    PullToRefreshListView pull;
    ListView list;

    @Before
    public void setUp() {
        BackendSupport.reset();
        BackendSupport.login("koubei");
        open();
    }

    /**
     * Rebuilding replaces the activity, pull and list fields together, so the helpers below always
     * act on the newest screen.
     */
    private void open() {
        Intent intent = new Intent().putExtra("userId", "1").putExtra("title", 0);
        activity = Robolectric.buildActivity(MePostActivity.class, intent).setup().get();
        BackendSupport.settle();
        pull = (PullToRefreshListView) activity.findViewById(R.id.me_post_listview);
        list = pull.getRefreshableView();
    }

    private int rows() {
        return list.getCount() - list.getHeaderViewsCount();
    }

    private void tab(int id) {
        activity.findViewById(id).performClick();
        BackendSupport.settle();
    }

    /**
     * Clicks the row at the given adapter position (1 is the first data row after the header) and
     * returns the commentId the post page was started with.
     */
    private String opened(int position) {
        list.performItemClick(null, position, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PostDetailActivity.class.getName(), started.getComponent().getClassName());
        return started.getStringExtra("commentId");
    }

    @Test
    public void myTopicsAndRepliesOpenTheirPostsAndPagingEnds() {
        // The starting data gives this user two topics, listed as 104 then 102, and one reply in
        // topic 101.
        assertEquals(2, rows());
        assertEquals("104", opened(1));
        assertEquals("102", opened(2));
        tab(R.id.me_post_reply);
        assertEquals(1, rows());
        assertEquals("101", opened(1));
        // A pull-up past the last page must add no rows and stop refreshing.
        pull.setRefreshing(false);
        BackendSupport.settle();
        assertEquals(1, rows());
        assertFalse(pull.isRefreshing());
        assertEquals("[]", Backend.cleartext().toString());
    }

    @Test
    public void aSecondPageStaysOnceAfterATabSwitch() {
        for (int i = 0; i < 20; i++) {
            BackendSupport.post("https://www.review-site.example/api/comment/topic_save", "objectId", "-1", "objectType", "1",
                    "title", "我的帖" + i, "content", "内容", "token", "token-koubei");
        }
        open();
        // Twenty new topics fill the first page exactly; the pull-up then brings the two starting
        // topics, giving 22.
        assertEquals(20, rows());
        pull.setRefreshing(false);
        BackendSupport.settle();
        assertEquals(22, rows());
        tab(R.id.me_post_reply);
        tab(R.id.me_post_send);
        // Switching tabs must neither drop the second page nor load the first page twice.
        assertEquals(22, rows());
        // The last row is the starting topic 102.
        assertEquals("102", opened(22));
    }

    @Test
    public void topicsShowOnceAfterTabSwitchesAndAPullDown() {
        tab(R.id.me_post_reply);
        tab(R.id.me_post_send);
        // setRefreshing(true) is the pull-down that reloads the first page; after more tab
        // switches the two topics must appear only once.
        pull.setRefreshing(true);
        BackendSupport.settle();
        tab(R.id.me_post_reply);
        tab(R.id.me_post_send);
        assertEquals(2, rows());
    }

    @Test
    public void theReplyTabChosenWhileTopicsLoadShowsOnlyReplies() {
        for (int i = 0; i < 20; i++) {
            BackendSupport.post("https://www.review-site.example/api/comment/topic_save", "objectId", "-1", "objectType", "1",
                    "title", "我的帖" + i, "content", "内容", "token", "token-koubei");
        }
        open();
        // The pull-up is started but not settled, so its reply is still pending when the reply tab
        // is chosen below.
        pull.setRefreshing(false);
        // the reply tab is chosen before the second page of topics comes
        tab(R.id.me_post_reply);
        assertEquals(1, rows());
        assertEquals("101", opened(1));
        tab(R.id.me_post_send);
        // Returning to topics shows the late second page added once: 20 plus 2.
        assertEquals(22, rows());
        assertEquals("102", opened(22));
    }

    @Test
    public void aFailedPullSaysSoAndEnds() {
        // With the topic list endpoint down, the pull-up fails: an error dialog shows, refreshing
        // stops and the two loaded rows remain.
        Backend.down("/api/history/topic_list");
        pull.setRefreshing(false);
        BackendSupport.settle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof HttpErrorDialog);
        assertFalse(pull.isRefreshing());
        assertEquals(2, rows());
    }
}
