/*
 * Tests CommentDetailActivity for comment 301 with koubei logged in. A sent reply awards points,
 * clears the box and joins the list. Blank or over-long replies are refused on the spot. Praise
 * and step counts rise on screen and in Backend. Failed calls and loads end their progress and
 * keep the page at 1. setUp waits for the first load, so each test starts from the loaded list.
 */
package com.talsanor.app.android.cn.dskoubei.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static com.talsanor.app.android.cn.dskoubei.BackendSupport.text;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.talsanor.app.android.cn.dskoubei.BackendSupport;
import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.dialog.HttpErrorDialog;
import com.talsanor.app.android.cn.dskoubei.dialog.PointDialog;
import com.talsanor.app.android.cn.dskoubei.library.PullToRefreshListView;

import backend.Backend;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CommentDetailActivityTest {
    CommentDetailActivity activity;
    ListView list;
    EditText reply;

    @Before
    public void setUp() {
        BackendSupport.reset();
        BackendSupport.login("koubei");
        activity = Robolectric.buildActivity(CommentDetailActivity.class, new Intent().putExtra("commentId", "301")).setup().get();
        BackendSupport.settle();
        // The pull-to-refresh wrapper holds the actual ListView. Its rows include the wrapper's
        // header, so counts are one higher than the data.
        list = ((PullToRefreshListView) activity.findViewById(R.id.comment_detail_listview)).getRefreshableView();
        reply = (EditText) activity.findViewById(R.id.post_detail_reply);
    }

    /**
     * Reads the toast text of the most recently shown dialog. It throws if that dialog has no
     * dialog_toast view.
     */
    String toast() {
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_toast);
    }

    @Test
    public void replyShowsInRepliesAndClearsReplyBox() {
        assertEquals("老牌企业，值得信赖。", text(list, R.id.comment_listview_context));
        assertEquals("1", text(list, R.id.comment_listview_comment));
        // PTR header, comment header, one reply
        assertEquals(3, list.getCount());
        reply.setText("我也这么觉得");
        activity.findViewById(R.id.post_detail_send).performClick();
        BackendSupport.settle();
        assertEquals(PointDialog.class, ShadowDialog.getLatestDialog().getClass());
        assertEquals("又赚了5口碑币！", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_message));
        assertEquals("", reply.getText().toString());
        // The header's reply count stays at 1 after sending, while the list grows from 3 to 4
        // rows.
        assertEquals("1", text(list, R.id.comment_listview_comment));
        assertEquals(4, list.getCount());
        // Position 2 is the first row after the two headers, so the new reply is shown ahead of
        // the existing one.
        assertEquals("我也这么觉得", text(list.getAdapter().getView(2, null, list), R.id.comment_comment_listview_context));
        // 505 is the seed score of 500 plus the 5 points the dialog announced, so the award
        // reached Backend and not only the screen.
        assertEquals(505, Backend.user("koubei").getIntValue("score"));
    }

    @Test
    public void emptyOrLongReplyIsRefused() {
        reply.setText("  ");
        activity.findViewById(R.id.post_detail_send).performClick();
        assertEquals("回复内容不能为空", toast());
        // 501 characters is one over the 500 limit named in the refusal.
        char[] longText = new char[501];
        Arrays.fill(longText, '好');
        reply.setText(new String(longText));
        activity.findViewById(R.id.post_detail_send).performClick();
        assertEquals("内容请别超过500个字哟", toast());
        // Settling afterwards confirms neither refusal queued a call: the list stays at 3 rows.
        BackendSupport.settle();
        assertEquals(3, list.getCount());
    }

    @Test
    public void praiseAndStepCountUp() {
        list.findViewById(R.id.comment_listview_praise).performClick();
        BackendSupport.settle();
        // One tap shows 9, so the seed praise count is 8, and Backend's countAgree must match. The
        // step count goes from 0 to 1.
        assertEquals("9", text(list, R.id.comment_listview_praise));
        list.findViewById(R.id.comment_listview_step).performClick();
        BackendSupport.settle();
        assertEquals("1", text(list, R.id.comment_listview_step));
        assertEquals(9, Backend.find("comments", "commentId", "301").getIntValue("countAgree"));
    }

    @Test
    public void failedPraiseOrPullEndsItsProgressAndSaysSo() {
        Backend.down("/api/comment/op");
        list.findViewById(R.id.comment_listview_praise).performClick();
        BackendSupport.settle();
        assertFalse(BackendSupport.loading());
        assertEquals(HttpErrorDialog.class, ShadowDialog.getLatestDialog().getClass());

        // a comment the server no longer has: every load answers status 0
        CommentDetailActivity gone = Robolectric.buildActivity(CommentDetailActivity.class, new Intent().putExtra("commentId", "999")).setup().get();
        BackendSupport.settle();
        PullToRefreshListView pull = (PullToRefreshListView) gone.findViewById(R.id.comment_detail_listview);
        pull.setRefreshing(false);
        BackendSupport.settle();
        assertFalse(pull.isRefreshing());
        // Even when every answer has status 0, the refresh must stop its indicator and leave page
        // at 1.
        assertEquals(1, gone.page);

        // With the detail endpoint down, both refresh modes on the loaded activity must stop their
        // indicator. The page stays 1 and the 3 rows stay.
        Backend.down("/api/comment/comment_detail");
        pull = (PullToRefreshListView) activity.findViewById(R.id.comment_detail_listview);
        pull.setRefreshing(false);
        BackendSupport.settle();
        assertFalse(pull.isRefreshing());
        assertEquals(1, activity.page);
        pull.setRefreshing(true);
        BackendSupport.settle();
        assertFalse(pull.isRefreshing());
        assertEquals(3, list.getCount());
    }
}
