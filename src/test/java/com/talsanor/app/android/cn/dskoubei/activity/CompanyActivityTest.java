/*
 * Robolectric tests for the company page. Each test starts from a reset backend and drives the
 * screen by clicking its list rows and header views. open() can log a fixture user in, then builds
 * CompanyActivity for company "1" with goMain false. It lets the first loads settle and keeps the
 * inner ListView. started() takes the next launched intent and checks which screen it targets. The
 * checks cover the rendered sections and where each row leads, paging, coin-spending operations
 * with their confirm and recharge paths, favouriting, posting a comment, and how failed requests
 * end progress and report the error.
 */
package com.talsanor.app.android.cn.dskoubei.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static com.talsanor.app.android.cn.dskoubei.BackendSupport.text;
import static com.talsanor.app.android.cn.dskoubei.BackendSupport.dialogText;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.talsanor.app.android.cn.dskoubei.BackendSupport;
import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.dialog.HttpErrorDialog;
import com.talsanor.app.android.cn.dskoubei.dialog.MessageTowDialog;
import com.talsanor.app.android.cn.dskoubei.dialog.PointDialog;
import com.talsanor.app.android.cn.dskoubei.dialog.RechargeDialog;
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
public class CompanyActivityTest {
    /**
     * Set by open(), so each test must call open() before it uses this field.
     */
    CompanyActivity activity;
    /**
     * This is the refreshable ListView inside company_listview. Every index the tests click or
     * render is an adapter position in it, so a change in row layout shifts them all.
     */
    ListView list;

    @Before
    public void setUp() {
        // Runs before each test so that logins, posted content and failures set by an earlier test
        // do not carry over.
        BackendSupport.reset();
    }

    /**
     * A null user leaves the session logged out. settle() must run after setup so the page's first
     * loads have answered before any assertion reads the list.
     */
    void open(String user) {
        if (user != null) BackendSupport.login(user);
        activity = Robolectric.buildActivity(CompanyActivity.class,
                new Intent().putExtra("companyId", "1").putExtra("goMain", false)).setup().get();
        BackendSupport.settle();
        list = ((PullToRefreshListView) activity.findViewById(R.id.company_listview)).getRefreshableView();
    }

    /**
     * getNextStartedActivity consumes the intent, so each navigation can be checked only once. If
     * nothing was started it returns null, and this fails with a NullPointerException rather than
     * an assertion.
     */
    Intent started(Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void pageShowsCompanyAndOpensItsParts() {
        open(null);
        assertEquals("康源日用品有限公司", text(activity.getWindow().getDecorView(), R.id.company_name));
        assertEquals("120", text(list, R.id.company_praise));
        assertEquals(4, ((GridView) list.findViewById(R.id.company_listview_head_company)).getAdapter().getCount());
        GridView executives = (GridView) list.findViewById(R.id.company_listview_head_executive);
        // The adapter count checked below is 12, and two positions come before the sections.
        // Position 2 is the comment header, 3 to 5 the comments, 6 "see more comments", 7 the post
        // header, 8 to 10 the posts and 11 "see more posts". The clicks that follow use these
        // positions.
        assertEquals(2, executives.getAdapter().getCount());
        // header, 3 comments, "see more comments", post header, 3 posts, "see more posts"
        assertEquals(10, list.getAdapter().getCount() - 2);

        // Position 0 is the first executive, and that executive's id goes out as managerId.
        executives.performItemClick(null, 0, 0);
        assertEquals("11", started(PersonActivity.class).getStringExtra("managerId"));
        TextView pictures = (TextView) list.findViewById(R.id.company_register_count);
        assertEquals(View.VISIBLE, pictures.getVisibility());
        assertEquals("4张", pictures.getText().toString());
        pictures.performClick();
        Intent album = started(AlbumActivity.class);
        assertEquals("1", album.getStringExtra("objectId"));
        assertEquals("1", album.getStringExtra("objectType"));
        // Position 3 is the first comment row.
        list.performItemClick(null, 3, 0);
        assertEquals("302", started(CommentDetailActivity.class).getStringExtra("commentId"));
        TextView more = (TextView) list.getAdapter().getView(6, null, list).findViewById(R.id.head_name);
        assertEquals("浏览更多评论", more.getText().toString());
        more.performClick();
        Intent comments = started(CommentListActivity.class);
        assertEquals("1", comments.getStringExtra("objectId"));
        assertEquals("1", comments.getStringExtra("objectType"));
        list.performItemClick(null, 8, 0);
        Intent post = started(PostDetailActivity.class);
        assertEquals("101", post.getStringExtra("commentId"));
        assertEquals(true, post.getBooleanExtra("canEnter", false));
        // Position 7 is the post section header, and its head_comment view opens the post editor
        // for this company.
        list.getAdapter().getView(7, null, list).findViewById(R.id.head_comment).performClick();
        assertEquals("1", started(SendPostAcitvity.class).getStringExtra("companyId"));
    }

    @Test
    public void aPullUpLeavesThePullDownWorking() {
        open(null);
        PullToRefreshListView pull = (PullToRefreshListView) activity.findViewById(R.id.company_listview);
        // In this list setRefreshing(false) runs the pull-up that loads the next page, and
        // setRefreshing(true) runs the pull-down that reloads from the first page. The test pulls
        // up first, then adds a comment straight through the backend. The pull-down must still
        // bring that comment to position 3.
        pull.setRefreshing(false);
        BackendSupport.settle();
        BackendSupport.post("https://www.review-site.example/api/comment/topic_save", "objectId", "1", "objectType", "1",
                "content", "新评论", "token", "token-laowang");
        pull.setRefreshing(true);
        BackendSupport.settle();
        assertEquals("新评论", text(list.getAdapter().getView(3, null, list), R.id.comment_listview_context));
    }

    @Test
    public void praiseAsksOnceThenSpendsCoins() {
        // This account starts with 500 coins.
        open("koubei");
        list.findViewById(R.id.company_praise).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("该操作将消耗你一部分口碑币，是否确认？", dialogText(MessageTowDialog.class, R.id.message));
        // Confirming the question spends nothing, so the score is still 500 here. The next tap on
        // praise goes on to the backend without asking again.
        ask.findViewById(R.id.positive).performClick();
        assertEquals(500, Backend.user("koubei").getIntValue("score"));

        list.findViewById(R.id.company_praise).performClick();
        BackendSupport.settle();
        assertEquals("我愿意花10个口碑币为康源日用品有限公司点赞", dialogText(PointDialog.class, R.id.dialog_message));
        // The praise has raised the company's agree count from 120 to 121.
        assertEquals("121", text(list, R.id.company_praise));
        list.findViewById(R.id.company_step).performClick();
        BackendSupport.settle();
        list.findViewById(R.id.company_cover).performClick();
        BackendSupport.settle();
        assertEquals("爷有的是口碑币，100个口碑币拿去吧。", dialogText(PointDialog.class, R.id.dialog_message));
        // Worked total: 500 minus 10 for praise, 10 for step and 100 for cover gives 380.
        assertEquals(380, Backend.user("koubei").getIntValue("score"));
        JSONObject company = Backend.find("companies", "companyId", "1");
        assertEquals(31, company.getIntValue("countDisagree"));
        assertEquals(9, company.getIntValue("countProtect"));
    }

    @Test
    public void tooFewCoinsOffersRechargeAndLoggedOutOpensLogin() {
        open("xiaoming");
        // With showOperation set to false in the settings preferences, the tap is expected to skip
        // the confirm question and go straight to the coin check.
        activity.getSharedPreferences("settings", 0).edit().putBoolean("showOperation", false).commit();
        list.findViewById(R.id.company_praise).performClick();
        BackendSupport.settle();
        // This account holds fewer than the 10 coins a praise costs, so the recharge dialog
        // appears instead of a point dialog.
        assertEquals("你的口碑币不足10个，快去充值吧。", dialogText(RechargeDialog.class, R.id.message));
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        started(RechargeActivity.class);

        // Resetting the backend here drops the login, so the same tap must now lead to the login
        // screen.
        BackendSupport.reset();
        list.findViewById(R.id.company_praise).performClick();
        BackendSupport.settle();
        started(LoginActivity.class);
    }

    @Test
    public void favouriteTogglesAndCommentPosts() {
        open("koubei");
        ImageView store = (ImageView) activity.findViewById(R.id.company_store);
        // The icon starts as stored because this account already has the company as a favourite.
        // Each tap flips it and shows a toast.
        assertEquals(R.mipmap.stored, shadowOf(store.getDrawable()).getCreatedFromResId());
        store.performClick();
        BackendSupport.settle();
        assertEquals("已取消收藏", dialogText(ToastDialog.class, R.id.dialog_toast));
        assertEquals(R.mipmap.company_store, shadowOf(store.getDrawable()).getCreatedFromResId());
        store.performClick();
        BackendSupport.settle();
        assertEquals("收藏成功", dialogText(ToastDialog.class, R.id.dialog_toast));
        assertEquals(R.mipmap.stored, shadowOf(store.getDrawable()).getCreatedFromResId());

        // Position 2 is the comment section header, and its head_comment view shows the inline
        // comment editor.
        list.getAdapter().getView(2, null, list).findViewById(R.id.head_comment).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.company_save_edit).getVisibility());
        // Sending with an empty box is refused with a toast, before any settle runs.
        activity.findViewById(R.id.post_detail_send).performClick();
        assertEquals("请输入你要发表的评论", dialogText(ToastDialog.class, R.id.dialog_toast));
        EditText content = (EditText) activity.findViewById(R.id.post_detail_reply);
        content.setText("服务周到");
        activity.findViewById(R.id.post_detail_send).performClick();
        BackendSupport.settle();
        // A successful send clears the box, and the new comment leads the comment rows at position
        // 3.
        assertEquals("", content.getText().toString());
        assertEquals("服务周到", text(list.getAdapter().getView(3, null, list), R.id.comment_listview_context));
        assertEquals("[]", Backend.cleartext().toString());
    }

    @Test
    public void failedPraiseOfCommentOrPostOrPullEndsItsProgressAndSaysSo() {
        open("koubei");
        // From here every request to the comment operation path fails. The loop checks that a
        // comment's praise and a post's praise both handle the failure the same way.
        Backend.down("/api/comment/op");
        for (int[] row : new int[][] {{3, R.id.comment_listview_praise}, {8, R.id.company_post_praise}}) {
            list.getAdapter().getView(row[0], null, list).findViewById(row[1]).performClick();
            BackendSupport.settle();
            // The loading dialog must be closed after the failure, or it would stay over the page.
            assertFalse(BackendSupport.loading());
            assertEquals("请检查网络设置", dialogText(ToastDialog.class, R.id.dialog_toast));
        }

        // With all three page loads down, a pull-down must leave its refreshing state and show the
        // HTTP error dialog instead of a toast.
        Backend.down("/api/company/detail");
        Backend.down("/api/comment/comment_list");
        Backend.down("/api/comment/topic_list");
        PullToRefreshListView pull = (PullToRefreshListView) activity.findViewById(R.id.company_listview);
        pull.setRefreshing(true);
        BackendSupport.settle();
        assertFalse(pull.isRefreshing());
        assertEquals(HttpErrorDialog.class, ShadowDialog.getLatestDialog().getClass());
    }
}
