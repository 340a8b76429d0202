/*
 * Tests CommentListActivity for an object given by objectId and objectType. Company 1 lists three
 * comments and opens a comment's detail with its id. A logged-in user's comments on executive 11
 * are saved against that executive and paged. Failed or non-JSON answers end the loading dialog or
 * refresh indicator and keep the page at 1. open builds the activity and waits for its first load
 * before it takes the list views.
 */
package com.talsanor.app.android.cn.dskoubei.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static com.talsanor.app.android.cn.dskoubei.BackendSupport.dialogText;
import static com.talsanor.app.android.cn.dskoubei.BackendSupport.text;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.talsanor.app.android.cn.dskoubei.BackendSupport;
import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.dialog.HttpErrorDialog;
import com.talsanor.app.android.cn.dskoubei.dialog.ToastDialog;
import com.talsanor.app.android.cn.dskoubei.library.PullToRefreshListView;

import backend.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CommentListActivityTest {
    CommentListActivity activity;
    PullToRefreshListView pull;
    ListView list;

    @Before
    public void setUp() {
        BackendSupport.reset();
    }

    void open(String objectId, String objectType) {
        activity = Robolectric.buildActivity(CommentListActivity.class,
                new Intent().putExtra("objectId", objectId).putExtra("objectType", objectType)).setup().get();
        BackendSupport.settle();
        // pull and list are reassigned by each open call, so they always belong to the latest
        // activity.
        pull = (PullToRefreshListView) activity.findViewById(R.id.comment_list_listview);
        list = pull.getRefreshableView();
    }

    @Test
    public void companyCommentsListPageAndOpenDetail() {
        open("1", "1");
        assertEquals("用户评论（3条）", text(activity.getWindow().getDecorView(), R.id.comment_list_count));
        // 1 + 3 means the pull-to-refresh header row plus the three comments.
        assertEquals(1 + 3, list.getCount());
        assertEquals("产品价格偏高。", text(list.getAdapter().getView(1, null, list), R.id.comment_listview_context));
        // A refresh with nothing more to load shows a toast and leaves the rows unchanged.
        pull.setRefreshing(false);
        BackendSupport.settle();
        assertEquals("没有更多评论，请稍后重试...", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_toast));
        assertEquals(1 + 3, list.getCount());
        // Position 2 is the second comment after the header. Its detail is started with commentId
        // 301.
        list.performItemClick(null, 2, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CommentDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("301", intent.getStringExtra("commentId"));
    }

    @Test
    public void commentOnExecutiveIsSavedAgainstExecutiveAndPaged() {
        BackendSupport.login("koubei");
        open("11", "2");
        activity.findViewById(R.id.comment_list_comment).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.company_save_edit).getVisibility());
        // An empty box is refused with a toast at once, before any backend call.
        activity.findViewById(R.id.post_detail_send).performClick();
        assertEquals("请输入你要发表的评论", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_toast));
        EditText content = (EditText) activity.findViewById(R.id.post_detail_reply);
        // After ten comments the count reads 11, so the seed has one comment on executive 11. Only
        // 10 rows show, so the first page holds 10. Paging then adds the seed comment as the 11th
        // row.
        for (int i = 1; i <= 10; i++) {
            content.setText("评论" + i);
            activity.findViewById(R.id.post_detail_send).performClick();
            BackendSupport.settle();
        }
        JSONObject saved = Backend.find("comments", "content", "评论1");
        assertEquals("2", saved.getString("objectType"));
        assertEquals("11", saved.getString("objectId"));
        assertEquals("", content.getText().toString());
        assertEquals("用户评论（11条）", text(activity.getWindow().getDecorView(), R.id.comment_list_count));
        assertEquals(1 + 10, list.getCount());
        // Newest first: position 1 holds the last comment sent.
        assertEquals("评论10", text(list.getAdapter().getView(1, null, list), R.id.comment_listview_context));
        pull.setRefreshing(false);
        BackendSupport.settle();
        assertEquals(1 + 11, list.getCount());
        assertEquals("张董很有远见。", text(list.getAdapter().getView(11, null, list), R.id.comment_listview_context));
    }

    @Test
    public void failedPraiseSendOrPageEndsItsProgressAndSaysSo() {
        open("1", "1");
        // With the praise endpoint down, the tap must close the loading dialog and end in the
        // network toast.
        Backend.down("/api/comment/op");
        list.findViewById(R.id.comment_listview_praise).performClick();
        BackendSupport.settle();
        assertFalse(BackendSupport.loading());
        assertEquals("请检查网络设置", dialogText(ToastDialog.class, R.id.dialog_toast));
        // an answer that is no JSON ends it too
        Backend.garble("/api/comment/op");
        list.findViewById(R.id.comment_listview_praise).performClick();
        BackendSupport.settle();
        assertFalse(BackendSupport.loading());

        // A failed comment save ends in HttpErrorDialog rather than the toast shown for a failed
        // praise.
        Backend.down("/api/comment/topic_save");
        activity.findViewById(R.id.comment_list_comment).performClick();
        ((EditText) activity.findViewById(R.id.post_detail_reply)).setText("好评");
        activity.findViewById(R.id.post_detail_send).performClick();
        BackendSupport.settle();
        assertFalse(BackendSupport.loading());
        assertEquals(HttpErrorDialog.class, ShadowDialog.getLatestDialog().getClass());

        // A failed page load must stop the refresh indicator and leave the page counter at 1.
        Backend.down("/api/comment/comment_list");
        pull.setRefreshing(false);
        BackendSupport.settle();
        assertFalse(pull.isRefreshing());
        assertEquals(1, activity.page);
    }
}
