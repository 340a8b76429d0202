/*
 * Robolectric tests for the logged-in user's praise history screen, whose three radio tabs share
 * one pull-to-refresh list. The praised tab rb1 mixes company and topic rows, rb2 lists stepped-on
 * items and rb3 covered ones. The tests check where rows lead, paging, that a reply arriving after
 * a tab switch fills only the tab that asked for it, failure handling, and, through reflection on
 * the private getList parser, that history rows of a type the screen cannot show are dropped.
 */
package com.talsanor.app.android.cn.dskoubei.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class MePraiseActivityTest {

    MePraiseActivity activity;
    ListView list;

    @Before
    public void setUp() {
        BackendSupport.reset();
        BackendSupport.login("koubei");
        open();
    }

    private void open() {
        // as MeFragment starts it
        Intent intent = new Intent().putExtra("userId", "1").putExtra("title", 0);
        activity = Robolectric.buildActivity(MePraiseActivity.class, intent).setup().get();
        // The screen's first load is settled before the list is looked up, so rows() already sees
        // it.
        BackendSupport.settle();
        list = ((PullToRefreshListView) activity.findViewById(R.id.me_praise_listview)).getRefreshableView();
    }

    private int rows() {
        // The pull-to-refresh header is counted by getCount(), so it is subtracted to leave data
        // rows only.
        return list.getCount() - list.getHeaderViewsCount();
    }

    private void tab(int id) {
        activity.findViewById(id).performClick();
        BackendSupport.settle();
    }

    private String toast() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_toast)).getText().toString();
    }

    @Test
    public void praisedRowsOpenTheirPagesAndPagingEnds() {
        // The praised history starts with company 1 at position 1 and topic 101 at position 2.
        assertEquals(2, rows());
        list.performItemClick(null, 1, 0);
        Intent company = shadowOf(activity).getNextStartedActivity();
        assertEquals(CompanyActivity.class.getName(), company.getComponent().getClassName());
        assertEquals("1", company.getStringExtra("companyId"));
        list.performItemClick(null, 2, 0);
        Intent post = shadowOf(activity).getNextStartedActivity();
        assertEquals(PostDetailActivity.class.getName(), post.getComponent().getClassName());
        assertEquals("101", post.getStringExtra("commentId"));

        ((PullToRefreshListView) activity.findViewById(R.id.me_praise_listview)).setRefreshing(false);
        BackendSupport.settle();
        // A pull-up with nothing more to load shows this toast and adds no rows.
        assertEquals("暂时没有更多数据,请稍后重试", toast());
        assertEquals(2, rows());
    }

    @Test
    public void aSecondPageStaysOnceAfterATabSwitch() {
        for (int i = 0; i < 20; i++) {
            BackendSupport.post("https://www.review-site.example/api/comment/topic_save", "objectId", "-1", "objectType", "1",
                    "title", "赞帖" + i, "content", "内容", "token", "token-laowang");
            // Each topic is saved with another user's token and then sent to the comment op
            // endpoint with type 0 under the logged-in user's token, its id found through its
            // unique title.
            BackendSupport.post("https://www.forum-app.example/api/comment/op", "type", "0", "token", "token-koubei",
                    "commentId", Backend.find("comments", "title", "赞帖" + i).getString("commentId"));
        }
        open();
        // Twenty new entries fill the first page; the pull-up then brings the two starting rows,
        // giving 22.
        assertEquals(20, rows());
        ((PullToRefreshListView) activity.findViewById(R.id.me_praise_listview)).setRefreshing(false);
        BackendSupport.settle();
        assertEquals(22, rows());
        tab(R.id.me_praise_rb2);
        tab(R.id.me_praise_rb1);
        assertEquals(22, rows());
        list.performItemClick(null, 22, 0);
        // The last row is the starting topic 101.
        assertEquals("101", shadowOf(activity).getNextStartedActivity().getStringExtra("commentId"));
    }

    @Test
    public void steppedAndCoveredTabsShowTheirOwnHistoryOnce() {
        tab(R.id.me_praise_rb3);
        assertEquals(1, rows());
        // getView at position 1 builds the covered tab's only row so its company name can be read.
        assertEquals("美佳生物科技有限公司", ((TextView) list.getAdapter().getView(1, null, list)
                .findViewById(R.id.me_praise_company_name)).getText().toString());
        tab(R.id.me_praise_rb2);
        assertEquals(0, rows());
        // An empty tab shows the me_praise_textview placeholder, which is hidden again once the
        // tab has a row.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.me_praise_textview).getVisibility());

        // step on the praised topic from its row, then come back to the stepped tab
        tab(R.id.me_praise_rb1);
        // Position 2 on the praised tab is the topic row; its step button records a step that the
        // stepped tab must then list.
        list.getAdapter().getView(2, null, list).findViewById(R.id.company_post_step).performClick();
        BackendSupport.settle();
        tab(R.id.me_praise_rb2);
        assertEquals(1, rows());
        assertEquals(View.GONE, activity.findViewById(R.id.me_praise_textview).getVisibility());
    }

    @Test
    public void historyRowsOfOtherTypesAreLeftOut() throws Exception {
        // getList is private, so it is reached by reflection and fed hand-written JSON instead of
        // a backend reply.
        Method getList = MePraiseActivity.class.getDeclaredMethod("getList", String.class);
        getList.setAccessible(true);
        // Row template: the first %d fills historyType and the second the last digit of
        // lastOpTime, so the kept row can be told apart.
        String row = "{\"historyType\":%d,\"companyId\":\"1\",\"lastOpTime\":\"2016-01-0%d\",\"countOp\":\"1\"}";
        // a reply whose second row has a type the screen cannot show
        List<Map<String, Object>> rows = (List<Map<String, Object>>) getList.invoke(activity,
                "{\"data\":{\"historyList\":[" + String.format(row, 1, 1) + "," + String.format(row, 3, 2) + "]}}");
        // Type 1 is kept and type 3 is dropped, so one row remains and it is the first one.
        assertEquals(1, rows.size());
        // The check passes only if the parser stores historyType as an Integer, since the expected
        // 1 is boxed as Integer.
        assertEquals(1, rows.get(0).get("historyType"));
        assertEquals("2016-01-01", rows.get(0).get("lastOpTime"));
        // and one that starts with it
        assertEquals(0, ((List<?>) getList.invoke(activity, "{\"data\":{\"historyList\":[" + String.format(row, 3, 1) + "]}}")).size());
    }

    @Test
    public void aPullDownReplyFillsTheTabThatAskedForIt() {
        tab(R.id.me_praise_rb3);
        tab(R.id.me_praise_rb1);
        PullToRefreshListView pull = (PullToRefreshListView) activity.findViewById(R.id.me_praise_listview);
        // The pull-down is started but left pending while the covered tab is chosen.
        pull.setRefreshing(true);
        // the covered tab is chosen before the praised tab's reply comes
        tab(R.id.me_praise_rb3);
        // The covered tab still shows only its own row, even though the praised tab's reply
        // arrives during this settle.
        assertEquals(1, rows());
        assertEquals("美佳生物科技有限公司", ((TextView) list.getAdapter().getView(1, null, list)
                .findViewById(R.id.me_praise_company_name)).getText().toString());
        tab(R.id.me_praise_rb1);
        // The praised tab holds its two rows, filled once by the reply that was pending.
        assertEquals(2, rows());
    }

    @Test
    public void failedRequestsKeepTheRowsAndSaySo() {
        Backend.down("/api/history/mix_history");
        // The op endpoint is taken down as well, for the praise click at the end of the test.
        Backend.down("/api/comment/op");
        PullToRefreshListView pull = (PullToRefreshListView) activity.findViewById(R.id.me_praise_listview);
        pull.setRefreshing(false);
        BackendSupport.settle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof HttpErrorDialog);
        assertFalse(pull.isRefreshing());
        assertEquals(2, rows());
        tab(R.id.me_praise_rb2);
        tab(R.id.me_praise_rb1);
        // The rows loaded at setUp survive both the failed pull and a switch away and back.
        assertEquals(2, rows());

        // praising the topic row
        list.getAdapter().getView(2, null, list).findViewById(R.id.company_post_praise).performClick();
        BackendSupport.settle();
        assertEquals("请检查网络设置", toast());
        // Loading must end after the failed praise, just as after the failed pull.
        assertFalse(BackendSupport.loading());
    }
}
