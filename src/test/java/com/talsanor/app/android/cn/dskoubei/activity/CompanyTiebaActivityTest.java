/*
 * Robolectric tests for the company forum screen. It is opened either from the company page's
 * more-posts row, using the exact intent that page starts, or directly with a companyId extra.
 * open(Intent) builds the activity, lets its first loads settle, and keeps both the
 * pull-to-refresh view for paging and its inner ListView for rows. title() reads a row's topic
 * title by adapter position. The tests cover the newest and hottest lists with paging, recovery
 * after a failed page, coin-spending operations and favouriting, and the chat board used when
 * companyId is "-1".
 */
package com.talsanor.app.android.cn.dskoubei.activity;

import static org.junit.Assert.assertEquals;
import static com.talsanor.app.android.cn.dskoubei.BackendSupport.text;
import static com.talsanor.app.android.cn.dskoubei.BackendSupport.dialogText;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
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
public class CompanyTiebaActivityTest {
    CompanyTiebaActivity activity;
    /**
     * Kept besides list because paging goes through it: setRefreshing(true) reloads the first page
     * and setRefreshing(false) loads the next one.
     */
    PullToRefreshListView pull;
    ListView list;

    @Before
    public void setUp() {
        BackendSupport.reset();
    }

    /** Opened from a post (PostDetailActivity). */
    void open(String companyId) {
        open(new Intent().putExtra("companyId", companyId));
    }

    /** Opened from the company page's "浏览更多热帖" (CompanyAdapter), as a user taps it. */
    void openFromCompanyPage() {
        // No goMain extra is passed. Position 11 of the company page's list is its more-posts row.
        CompanyActivity page = Robolectric.buildActivity(CompanyActivity.class, new Intent().putExtra("companyId", "1")).setup().get();
        BackendSupport.settle();
        ListView rows = ((PullToRefreshListView) page.findViewById(R.id.company_listview)).getRefreshableView();
        TextView more = (TextView) rows.getAdapter().getView(11, null, rows).findViewById(R.id.head_name);
        assertEquals("浏览更多热帖", more.getText().toString());
        more.performClick();
        // The forum is built from the very intent the click started, so it receives exactly the
        // extras the company page puts in.
        open(shadowOf(page).getNextStartedActivity());
    }

    void open(Intent intent) {
        activity = Robolectric.buildActivity(CompanyTiebaActivity.class, intent).setup().get();
        BackendSupport.settle();
        pull = (PullToRefreshListView) activity.findViewById(R.id.company_tieba_listview);
        list = pull.getRefreshableView();
    }

    /** The title of a list row: 0 the pull-down header, 1 the company, 2 newest/hottest, then the topics. */
    String title(int position) {
        // getView with a null convertView builds a fresh row, so the text matches the current data
        // set and not a recycled view.
        return text(list.getAdapter().getView(position, null, list), R.id.company_post_item_title);
    }

    @Test
    public void forumListsNewestAndHottestPagedAndOpensPost() {
        openFromCompanyPage();
        assertEquals("康源日用品有限公司", text(list, R.id.company_name));
        // headers, the choice row, 3 topics, the footer
        assertEquals(3 + 3 + 1, list.getCount());
        // Position 3 is the first topic row, so the new topics below start at position 4.
        assertEquals("置 顶 精 华 康源的牙膏好用吗", title(3));

        for (int i = 0; i < 10; i++) {
            BackendSupport.post("https://www.review-site.example/api/comment/topic_save", "objectId", "1", "objectType", "1",
                    "title", "新帖" + i, "content", "内容", "token", "token-laowang");
        }
        // Worked count: 10 new topics plus the 3 already there make 13. The first page holds 10,
        // so the list has 3 + 10 + 1 = 14 rows.
        pull.setRefreshing(true);
        BackendSupport.settle();
        assertEquals(3 + 10 + 1, list.getCount());
        assertEquals("新帖9", title(4));
        // The pull-up appends the remaining 3 topics, giving 3 + 13 + 1 = 17 rows. Position 14
        // then holds a topic from the second page.
        pull.setRefreshing(false);
        BackendSupport.settle();
        assertEquals(3 + 13 + 1, list.getCount());
        assertEquals("康源年会见闻", title(14));

        // Switching to hottest loads its own first page of 10, so the count drops back to 14.
        list.getAdapter().getView(2, null, list).findViewById(R.id.company_tieba_hotest).performClick();
        BackendSupport.settle();
        assertEquals(3 + 10 + 1, list.getCount());
        assertEquals("康源年会见闻", title(4));
        // No settle runs after switching back, so the 13 newest topics must come from the list
        // already loaded and not from a new request.
        list.getAdapter().getView(2, null, list).findViewById(R.id.company_tieba_newest).performClick();
        assertEquals(3 + 13 + 1, list.getCount());
        assertEquals("新帖9", title(4));

        // In the newest order, position 14 is the topic with id 102.
        list.performItemClick(null, 14, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PostDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("102", intent.getStringExtra("commentId"));
        activity.findViewById(R.id.company_tieba_send).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SendPostAcitvity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1", intent.getStringExtra("companyId"));
    }

    /** 10 topics more on the company "1": a first page of 10 and a second of 3. */
    void tenTopics() {
        for (int i = 0; i < 10; i++) {
            BackendSupport.post("https://www.review-site.example/api/comment/topic_save", "objectId", "1", "objectType", "1",
                    "title", "新帖" + i, "content", "内容", "token", "token-laowang");
        }
    }

    @Test
    public void failedPageStopsTheSpinnerAndLoadsAgain() {
        tenTopics();
        open("1");
        assertEquals(3 + 10 + 1, list.getCount());
        // Only the topic list fails from here on. The pull-up for page two must end with the
        // spinner stopped and the HTTP error dialog shown.
        Backend.down("/api/comment/topic_list");
        pull.setRefreshing(false);
        BackendSupport.settle();
        assertFalse(pull.isRefreshing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof HttpErrorDialog);

        // The reset clears the failure, and the topics are posted again so the backend holds 13 as
        // before. The pull-up then loads page two, which shows the failed attempt did not move the
        // page forward.
        BackendSupport.reset();
        tenTopics();
        pull.setRefreshing(false);
        BackendSupport.settle();
        assertEquals(3 + 13 + 1, list.getCount());
        assertEquals("康源年会见闻", title(14));
    }

    @Test
    public void operationsAskOnceSpendCoinsAndNeedRecharge() {
        // Logging in before open lets the store icon show this account's stored state from the
        // start.
        BackendSupport.login("koubei");
        open("1");
        activity.findViewById(R.id.company_praise).performClick();
        assertEquals("该操作将消耗你一部分口碑币，是否确认？", dialogText(MessageTowDialog.class, R.id.message));
        // Confirming the question once lets the next three operations go through without asking
        // again.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        activity.findViewById(R.id.company_praise).performClick();
        BackendSupport.settle();
        assertEquals("我愿意花10个口碑币为康源日用品有限公司点赞", dialogText(PointDialog.class, R.id.dialog_message));
        activity.findViewById(R.id.company_step).performClick();
        BackendSupport.settle();
        assertEquals("我不爽康源日用品有限公司很久了，10个口碑币不算啥。", dialogText(PointDialog.class, R.id.dialog_message));
        activity.findViewById(R.id.company_cover).performClick();
        BackendSupport.settle();
        assertEquals("爷有的是口碑币，100个口碑币拿去吧。", dialogText(PointDialog.class, R.id.dialog_message));
        // Worked total: 500 - 10 - 10 - 100 = 380. Each operation also raised its own company
        // counter by one.
        assertEquals(380, Backend.user("koubei").getIntValue("score"));
        JSONObject company = Backend.find("companies", "companyId", "1");
        assertEquals(121, company.getIntValue("countAgree"));
        assertEquals(31, company.getIntValue("countDisagree"));
        assertEquals(9, company.getIntValue("countProtect"));

        ImageView store = (ImageView) activity.findViewById(R.id.company_tieba_store);
        assertEquals(R.mipmap.stored, shadowOf(store.getDrawable()).getCreatedFromResId());
        store.performClick();
        BackendSupport.settle();
        assertEquals("已取消收藏", dialogText(ToastDialog.class, R.id.dialog_toast));
        assertEquals(R.mipmap.company_store, shadowOf(store.getDrawable()).getCreatedFromResId());

        // The second account has a score of 5, below the 10 a step costs. So the step ends in the
        // recharge dialog and the score stays unchanged.
        BackendSupport.login("xiaoming");
        activity.findViewById(R.id.company_step).performClick();
        BackendSupport.settle();
        assertEquals("你的积分已经花光光啦，快去充值吧。", dialogText(RechargeDialog.class, R.id.message));
        assertEquals(5, Backend.user("xiaoming").getIntValue("score"));
    }

    @Test
    public void chatBoardWorksWithoutACompany() {
        open("-1");
        // With no company there is nothing to favourite, so the store icon is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.company_tieba_store).getVisibility());
        // Three leading rows, one topic and the footer make 5.
        assertEquals(3 + 1 + 1, list.getCount());
        assertEquals("直销行业聊聊", title(3));
        list.performItemClick(null, 4, 0); // the bottom strip
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.findViewById(R.id.company_tieba_send).performClick();
        // The send button passes companyId "-1" on unchanged.
        assertEquals("-1", shadowOf(activity).getNextStartedActivity().getStringExtra("companyId"));
    }
}
