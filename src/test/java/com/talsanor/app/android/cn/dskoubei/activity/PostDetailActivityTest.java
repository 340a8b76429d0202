/*
 * Drives the post-detail screen against the in-process backend: loading a topic and its paged
 * floors, replying to the poster or to a floor, handling failed requests, and praising, stepping
 * and favouriting. Each test calls open, which logs a user in, starts the activity as the post
 * feed does and settles. open then keeps the pull-to-refresh view and its inner ListView in fields
 * that row and toast read from. Counts are written as 2 plus the number of floors because the list
 * also holds the pull-down header and the topic row.
 */
package com.talsanor.app.android.cn.dskoubei.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static com.talsanor.app.android.cn.dskoubei.BackendSupport.text;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.talsanor.app.android.cn.dskoubei.BackendSupport;
import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.library.PullToRefreshListView;

import backend.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PostDetailActivityTest {
    /**
     * Set by open. Every test must call open before touching these fields or the helpers.
     */
    PostDetailActivity activity;
    PullToRefreshListView pull;
    ListView list;

    @Before
    public void setUp() {
        BackendSupport.reset();
    }

    /** Opened from the post feed (CommentFragment). */
    void open(String user, String topicId) {
        BackendSupport.login(user);
        activity = Robolectric.buildActivity(PostDetailActivity.class, new Intent().putExtra("commentId", topicId)
                .putExtra("canEnter", true).putExtra("companyId", "1")).setup().get();
        BackendSupport.settle();
        pull = (PullToRefreshListView) activity.findViewById(R.id.post_detail_listview);
        list = pull.getRefreshableView();
    }

    /** The list row at a position (0 the pull-down header, 1 the topic, then the floors). */
    View row(int position) {
        // Builds a fresh row view from the adapter rather than looking for an attached child, so
        // rows outside the laid-out area can still be read.
        return list.getAdapter().getView(position, null, list);
    }

    String toast() {
        // Reads only the most recently shown dialog, so each check must follow the action that
        // raised its toast.
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_toast);
    }

    @Test
    public void topicAndFloorsPageAndEnterTheForum() {
        open("koubei", "101");
        assertEquals("置 顶 精 华 康源的牙膏好用吗", text(list, R.id.company_post_item_title));
        assertEquals("用了一个月，大家怎么看？", text(list, R.id.company_post_item_content));
        assertEquals(2 + 2, list.getCount());
        assertEquals("回复 koubei", text(row(2), R.id.reply_name));
        assertEquals(View.GONE, row(3).findViewById(R.id.comment_comment_listview_reply).getVisibility());

        // 9 more floors: a first page of 10 and a second of 1
        for (int i = 0; i < 9; i++) {
            BackendSupport.post("https://www.forum-app.example/api/comment/reply_save", "parentId", "101", "content", "楼" + i,
                    "token", "token-laowang");
        }
        // setRefreshing(true) reloads the first page, which now holds ten floors newest first, so
        // the last reply, 楼8, sits in row 2. Each later setRefreshing(false) fetches the following
        // page.
        pull.setRefreshing(true);
        BackendSupport.settle();
        assertEquals(2 + 10, list.getCount());
        assertEquals("楼8", text(row(2), R.id.comment_comment_listview_context));
        pull.setRefreshing(false);
        BackendSupport.settle();
        assertEquals(2 + 11, list.getCount());
        // The one remaining floor is the oldest seeded reply, and it lands in the last row, 12.
        assertEquals("挺好用的。", text(row(12), R.id.comment_comment_listview_context));
        // A third page request comes back empty: the screen says there are no more comments and
        // keeps its 13 rows.
        pull.setRefreshing(false);
        BackendSupport.settle();
        assertEquals("没有更多评论，请稍后重试...", toast());
        assertEquals(2 + 11, list.getCount());

        TextView enter = (TextView) activity.findViewById(R.id.post_detail_enter);
        // The enter button shows because the intent set canEnter. Clicking it starts
        // CompanyTiebaActivity with the companyId the intent carried.
        assertEquals(View.VISIBLE, enter.getVisibility());
        enter.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CompanyTiebaActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1", intent.getStringExtra("companyId"));
    }

    @Test
    public void replyRulesFloorReplyAndPosterMark() {
        open("xiaoming", "101");
        EditText reply = (EditText) activity.findViewById(R.id.post_detail_reply);
        View send = activity.findViewById(R.id.post_detail_send);
        // An empty reply and one of 501 characters are each refused with their own toast.
        send.performClick();
        assertEquals("请输入您要回复的内容", toast());
        reply.setText(new String(new char[501]).replace('\0', '字'));
        send.performClick();
        assertEquals("内容请别超过500个字哟", toast());

        // tap floor 2 (koubei's) and answer it
        list.performItemClick(null, 3, 0);
        assertEquals("回复2楼 koubei：", reply.getHint().toString());
        reply.setText("谢谢");
        send.performClick();
        BackendSupport.settle();
        assertEquals("回复成功", toast());
        // A successful reply clears the input and reloads the floors. The new floor is the newest,
        // in row 2, and still names the floor it answers.
        assertEquals("", reply.getText().toString());
        assertEquals(2 + 3, list.getCount());
        View floor = row(2);
        assertEquals("谢谢", text(floor, R.id.comment_comment_listview_context));
        assertEquals("回复 koubei", text(floor, R.id.reply_name));
        JSONObject saved = Backend.find("comments", "content", "谢谢");
        // replyId holds the tapped floor's id. A reply to the poster stores 0 instead, as
        // theNoReplyRowAnswersThePoster shows.
        assertEquals("201", saved.getString("replyId"));

        // the topic's poster carries the mark, others not
        CharSequence name = ((TextView) floor.findViewById(R.id.comment_comment_listview_username)).getText();
        // The replying user posted topic 101, so their name carries one ImageSpan mark. The next
        // floor's author name is plain text.
        assertEquals(1, ((Spanned) name).getSpans(0, name.length(), ImageSpan.class).length);
        assertEquals("laowang", text(row(3), R.id.comment_comment_listview_username));
    }

    @Test
    public void failedRequestsStopTheSpinnerAndSaySo() {
        // Both the topic-detail and favourite endpoints are down before open, so the very first
        // load fails and shows the network toast.
        Backend.down("/api/comment/topic_detail_app");
        Backend.down("/api/common/favorite");
        open("koubei", "101");
        assertEquals("请检查网络设置", toast());
        pull.setRefreshing(false);
        BackendSupport.settle();
        // The failed refresh must still end the refreshing state, and the failed favourite must
        // close the loading dialog.
        assertFalse(pull.isRefreshing());
        assertEquals("请检查网络设置", toast());
        activity.findViewById(R.id.post_detail_store).performClick();
        BackendSupport.settle();
        assertEquals("请检查网络设置", toast());
        assertFalse(BackendSupport.loading());

        // the post did not load: sharing waits for it, a reply still goes in
        activity.findViewById(R.id.post_detail_share).performClick();
        EditText reply = (EditText) activity.findViewById(R.id.post_detail_reply);
        reply.setText("沙发");
        // The reply endpoint is still up, so the reply saves and shows as the newest floor even
        // though the topic never loaded.
        activity.findViewById(R.id.post_detail_send).performClick();
        BackendSupport.settle();
        assertEquals("沙发", text(row(2), R.id.comment_comment_listview_context));
    }

    @Test
    public void theNoReplyRowAnswersThePoster() {
        open("xiaoming", "104");
        assertEquals(2 + 1, list.getCount());
        // With no floors, position 2 is the no-reply row. Tapping it aims the reply at the poster,
        // which is stored with replyId 0.
        list.performItemClick(null, 2, 0);
        EditText reply = (EditText) activity.findViewById(R.id.post_detail_reply);
        assertEquals("回复楼主：", reply.getHint().toString());
        reply.setText("沙发");
        activity.findViewById(R.id.post_detail_send).performClick();
        BackendSupport.settle();
        assertEquals("0", Backend.find("comments", "content", "沙发").getString("replyId"));
        assertEquals("沙发", text(row(2), R.id.comment_comment_listview_context));
    }

    @Test
    public void praiseStepAndFavourite() {
        open("laowang", "101");
        // Praise and step update the topic row's counters from the backend's answer. A second
        // praise by the same user is refused, and the praise count stays the same.
        list.findViewById(R.id.company_post_praise).performClick();
        BackendSupport.settle();
        assertEquals("13", text(list, R.id.company_post_praise));
        list.findViewById(R.id.company_post_step).performClick();
        BackendSupport.settle();
        assertEquals("2", text(list, R.id.company_post_step));
        list.findViewById(R.id.company_post_praise).performClick();
        BackendSupport.settle();
        assertEquals("你已经赞过了", toast());
        assertEquals("13", text(list, R.id.company_post_praise));

        ImageView store = (ImageView) activity.findViewById(R.id.post_detail_store);
        store.performClick();
        BackendSupport.settle();
        assertEquals("收藏成功", toast());
        // A successful favourite swaps the store icon to R.mipmap.stored and writes a favourites
        // record with userId 3.
        assertEquals(R.mipmap.stored, shadowOf(store.getDrawable()).getCreatedFromResId());
        assertNotNull(Backend.find("favorites", "userId", "3"));
    }
}
