/*
 * Robolectric tests for another user's profile and the full lists it links to, seen by a second
 * logged-in account. open() starts HeDetailActivity for userId "1" and settles its loads.
 * started() takes and checks the next launched intent. The tests walk the profile's three sections
 * and open each section's full paged list. They also check the empty state for a user with no
 * topics, and that failed or unparsable answers report themselves without moving a full list's
 * page.
 */
package com.talsanor.app.android.cn.dskoubei.activity;

import static com.talsanor.app.android.cn.dskoubei.BackendSupport.dialogText;
import static com.talsanor.app.android.cn.dskoubei.BackendSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.talsanor.app.android.cn.dskoubei.BackendSupport;
import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.dialog.ToastDialog;
import com.talsanor.app.android.cn.dskoubei.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class HeDetailActivityTest {

    @Before
    public void setUp() {
        BackendSupport.reset();
        // The viewer is a different account from the profile's owner, userId "1".
        BackendSupport.login("xiaoming");
    }

    private static Intent started(Activity activity, Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private HeDetailActivity open() {
        // as a post's author link starts it: koubei's profile, seen by xiaoming
        HeDetailActivity activity = Robolectric.buildActivity(HeDetailActivity.class,
                new Intent().putExtra("userId", "1")).setup().get();
        BackendSupport.settle();
        return activity;
    }

    @Test
    public void profileShowsTheirSectionsAndOpensEachRow() {
        HeDetailActivity activity = open();
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.executive_listview)).getRefreshableView();
        assertEquals("koubei", text(activity.head, R.id.he_detail_head_name));
        assertEquals("口碑在心中", text(activity.head, R.id.he_detail_head_position));
        // rows after the two headers: companies (1), their topics (2), topics they praised (1)
        assertEquals(10, list.getCount() - list.getHeaderViewsCount());
        // Worked positions: the count of 10 is 3 section headers, 3 more rows and 4 items.
        // Positions 2, 5 and 9 are the headers; 3, 6, 7 and 10 are the items; 4, 8 and 11 are the
        // more rows.
        assertEquals("Ta赞的企业(1)", text(list.getAdapter().getView(2, null, list), R.id.textview_he_textview));
        assertEquals("Ta的发帖(2)", text(list.getAdapter().getView(5, null, list), R.id.textview_he_textview));
        assertEquals("Ta赞的发帖(1)", text(list.getAdapter().getView(9, null, list), R.id.textview_he_textview));

        // Row 3 opens the praised company, row 6 the first of their topics, and row 10 the topic
        // they praised.
        list.performItemClick(null, 3, 0);
        assertEquals("1", started(activity, CompanyActivity.class).getStringExtra("companyId"));
        list.performItemClick(null, 6, 0);
        assertEquals("104", started(activity, PostDetailActivity.class).getStringExtra("commentId"));
        list.performItemClick(null, 10, 0);
        assertEquals("101", started(activity, PostDetailActivity.class).getStringExtra("commentId"));
        assertEquals("[]", Backend.cleartext().toString());
    }

    @Test
    public void moreOpensEachFullPagedList() {
        HeDetailActivity activity = open();
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.executive_listview)).getRefreshableView();
        // The arrays are read in parallel by index. For each section they give the more row, the
        // full screen it starts, that screen's list id, its expected row count, the screen its
        // first row leads to, and the id it passes.
        int[] more = {4, 8, 11};
        Class<?>[] screens = {HePraiseCompanyActivity.class, HeSendPostActivity.class, HePraisePostActivity.class};
        int[] lists = {R.id.he_company_listView, R.id.he_post_listView, R.id.he_post_listView};
        int[] rows = {1, 2, 1};
        Class<?>[] pages = {CompanyActivity.class, PostDetailActivity.class, PostDetailActivity.class};
        String[] firsts = {"1", "104", "101"};
        for (int i = 0; i < 3; i++) {
            list.getAdapter().getView(more[i], null, list).performClick();
            Intent intent = started(activity, screens[i]);
            assertEquals("1", intent.getStringExtra("userId"));
            // The full screen is built from the intent the more row started, so it receives the
            // same userId.
            Activity full = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), intent).setup().get();
            BackendSupport.settle();
            PullToRefreshListView pull = (PullToRefreshListView) full.findViewById(lists[i]);
            ListView fullList = pull.getRefreshableView();
            // Each full list has one extra row besides its items, so the expected counts are 1, 2
            // and 1.
            assertEquals(rows[i], fullList.getCount() - 1);
            // Position 1 is the first item after that extra row.
            fullList.performItemClick(null, 1, 0);
            Intent page = started(full, pages[i]);
            assertEquals(firsts[i], page.getStringExtra(i == 0 ? "companyId" : "commentId"));
            // the next page is empty
            pull.setRefreshing(false);
            BackendSupport.settle();
            // An empty page only shows this toast and leaves the rows as they were.
            assertEquals("没有更多数据，请稍后重试...", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_toast));
            assertEquals(rows[i], fullList.getCount() - 1);
        }
    }

    @Test
    public void anEmptyTopicListSaysTheyHaveNotPosted() {
        // a user who has posted nothing
        Activity activity = Robolectric.buildActivity(HeSendPostActivity.class,
                new Intent().putExtra("title", 1).putExtra("userId", "9")).setup().get();
        BackendSupport.settle();
        // With no topics, the empty-state text is shown in place of a list.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.he_post_textView).getVisibility());
        assertEquals("Ta还没有发过帖子", text(activity.findViewById(android.R.id.content), R.id.he_post_textView));
    }

    @Test
    public void aTopicWithoutIsTopShowsAndAFailedVoteSaysSo() {
        HeDetailActivity activity = open();
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.executive_listview)).getRefreshableView();
        // isTop may be missing from a topic, as the adapter allows
        activity.hisList.get(0).remove("isTop");
        // getView with a null convertView builds the row anew from the edited map, so the missing
        // key is actually read.
        View row = list.getAdapter().getView(6, null, list);
        assertEquals((String) activity.hisList.get(0).get("title"), text(row, R.id.company_post_item_title));

        // Praise requests fail from here on. The toast must appear and the loading dialog must
        // close.
        Backend.down("/api/comment/op");
        row.findViewById(R.id.company_post_praise).performClick();
        BackendSupport.settle();
        assertEquals("请检查网络设置", dialogText(ToastDialog.class, R.id.dialog_toast));
        assertFalse(BackendSupport.loading());
    }

    @Test
    public void failedFullListsSaySoAndKeepTheirPage() {
        String[] paths = {"/api/history/agree_topic_list", "/api/history/topic_list"};
        Class<?>[] screens = {HePraisePostActivity.class, HeSendPostActivity.class};
        Activity[] full = new Activity[2];
        // In both cases the first page fails, and the pull-up that follows fails the same way.
        for (int i = 0; i < 2; i++) {
            // HePraisePost's request fails, HeSendPost's answer is no JSON
            if (i == 0) Backend.down(paths[i]);
            else Backend.garble(paths[i]);
            full[i] = Robolectric.buildActivity(screens[i].asSubclass(Activity.class),
                    new Intent().putExtra("title", 1).putExtra("userId", "1")).setup().get();
            BackendSupport.settle();
            assertEquals("请检查网络设置", dialogText(ToastDialog.class, R.id.dialog_toast));
            assertFalse(BackendSupport.loading());
            PullToRefreshListView pull = (PullToRefreshListView) full[i].findViewById(R.id.he_post_listView);
            pull.setRefreshing(false);
            BackendSupport.settle();
            assertFalse(pull.isRefreshing());
        }
        // A failed page leaves page at 1, so a later pull-up retries the same page instead of
        // skipping it.
        assertEquals(1, ((HePraisePostActivity) full[0]).page);
        assertEquals(1, ((HeSendPostActivity) full[1]).page);
    }
}
