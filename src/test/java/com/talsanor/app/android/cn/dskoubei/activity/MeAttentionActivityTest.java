/*
 * Robolectric tests for the favourites screen of the logged-in user, whose three tabs list
 * favourite companies, managers and topics in one pull-to-refresh list. setUp logs in and opens
 * the screen for user 1. Helpers count the data rows below the list's header and click a tab and
 * then settle. The tests cover opening each row's page, paging across tab switches, unfavouriting,
 * a tab switch while a page is still pending, and failed loads. Backend state is arranged through
 * BackendSupport.post and read back with Backend.find.
 */
package com.talsanor.app.android.cn.dskoubei.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.talsanor.app.android.cn.dskoubei.BackendSupport;
import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class MeAttentionActivityTest {

    /**
     * Tab buttons in the order company, manager, topic; index i here lines up with the parallel
     * arrays inside the tests.
     */
    static final int[] TABS = {R.id.me_attention_rb1, R.id.me_attention_rb2, R.id.me_attention_rb3};

    MeAttentionActivity activity;
    ListView list;

    @Before
    public void setUp() {
        BackendSupport.reset();
        BackendSupport.login("koubei");
        Intent intent = new Intent().putExtra("userId", "1").putExtra("title", 0);
        activity = Robolectric.buildActivity(MeAttentionActivity.class, intent).setup().get();
        BackendSupport.settle();
        list = ((PullToRefreshListView) activity.findViewById(R.id.me_attention_listview)).getRefreshableView();
    }

    private int rows() {
        // getCount() includes the header views the pull-to-refresh list adds, so they are
        // subtracted; the item clicks below reach the first data row at position 1.
        return list.getCount() - list.getHeaderViewsCount();
    }

    private void tab(int id) {
        activity.findViewById(id).performClick();
        BackendSupport.settle();
    }

    @Test
    public void eachFavouriteOpensItsPage() {
        Class<?>[] pages = {CompanyActivity.class, PersonActivity.class, PostDetailActivity.class};
        // Each pair is the extra name and the id the started page must carry: company 1, manager
        // 11 and topic 101 in the starting data.
        String[][] extras = {{"companyId", "1"}, {"managerId", "11"}, {"commentId", "101"}};
        for (int i = 0; i < 3; i++) {
            tab(TABS[i]);
            assertEquals(1, rows());
            // Position 1 is the first data row, just after the list's single header.
            list.performItemClick(null, 1, 0);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(pages[i].getName(), started.getComponent().getClassName());
            assertEquals(extras[i][1], started.getStringExtra(extras[i][0]));
        }
    }

    /** 11 topics more in koubei's favourites: a first page of 10 and a second of 2. */
    private static void elevenFavouriteTopics() {
        for (int i = 0; i < 11; i++) {
            // Each topic is saved by another user's token and then favourited with the logged-in
            // user's token under objectType 4; the new commentId is found through the topic's
            // unique title.
            BackendSupport.post("https://www.review-site.example/api/comment/topic_save", "objectId", "-1", "objectType", "1",
                    "title", "收藏帖" + i, "content", "内容", "token", "token-laowang");
            BackendSupport.post("https://www.appserver.example/api/common/favorite", "objectType", "4", "token", "token-koubei",
                    "objectId", Backend.find("comments", "title", "收藏帖" + i).getString("commentId"));
        }
    }

    @Test
    public void aSecondPageStaysOnceAfterATabSwitch() {
        elevenFavouriteTopics();
        tab(TABS[2]);
        // Ten rows is one full first page; with the topic already favourited there are 12 in all,
        // so the pull-up below should add 2.
        assertEquals(10, rows());
        ((PullToRefreshListView) activity.findViewById(R.id.me_attention_listview)).setRefreshing(false);
        // setRefreshing(false) above starts a pull-up for the next page, and settle() lets it
        // complete.
        BackendSupport.settle();
        assertEquals(12, rows());
        tab(TABS[0]);
        tab(TABS[2]);
        // After switching away and back the count must still be 12, with the first page not
        // doubled and the second page not lost.
        assertEquals(12, rows());
        // Position 12 is the last data row, the starting topic 101 that came on the second page.
        list.performItemClick(null, 12, 0);
        assertEquals("101", shadowOf(activity).getNextStartedActivity().getStringExtra("commentId"));
    }

    @Test
    public void unfavouritingRemovesTheRowAndTheBackendsFavouriteForGood() {
        // Company and topic rows share one cancel button id while manager rows use another; types
        // holds the favourite objectType that must disappear for each tab.
        int[] cancels = {R.id.me_praise_company_cancel, R.id.me_visitor_listview_cancel, R.id.me_praise_company_cancel};
        String[] types = {"1", "2", "4"};
        for (int i = 0; i < 3; i++) {
            tab(TABS[i]);
            // getView at adapter position 1 builds the first data row, so its cancel button can be
            // clicked without scrolling the list.
            list.getAdapter().getView(1, null, list).findViewById(cancels[i]).performClick();
            Dialog ask = ShadowDialog.getLatestDialog();
            assertEquals("是否确认取消收藏？", ((TextView) ask.findViewById(R.id.message)).getText().toString());
            // Confirming the dialog sends the removal; the row count, the toast and the backend
            // record are checked only after settle.
            ask.findViewById(R.id.positive).performClick();
            BackendSupport.settle();
            assertEquals(0, rows());
            assertEquals("已取消收藏", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_toast)).getText().toString());
            // A null result means no favourite of that objectType remains in the backend.
            assertNull(Backend.find("favorites", "objectType", types[i]));
        }
        // back on each tab, the removed rows stay away
        for (int i = 0; i < 3; i++) {
            tab(TABS[i]);
            assertEquals(0, rows());
        }
    }

    @Test
    public void aTabChosenWhileAPageLoadsShowsOnlyItsOwnRows() {
        elevenFavouriteTopics();
        tab(TABS[2]);
        ((PullToRefreshListView) activity.findViewById(R.id.me_attention_listview)).setRefreshing(false);
        // the company tab is chosen before the second page of topics comes
        tab(TABS[0]);
        // If the late topic page had been put into the visible list, this count would be more than
        // 1.
        assertEquals(1, rows());
        list.performItemClick(null, 1, 0);
        assertEquals("1", shadowOf(activity).getNextStartedActivity().getStringExtra("companyId"));
        tab(TABS[2]);
        // Back on topics, the second page that was pending was kept for its own tab: 10 plus 2
        // gives 12.
        assertEquals(12, rows());
    }

    @Test
    public void failedListsSaySoAndEndLoading() {
        String[] paths = {"/api/history/favorite_company_list", "/api/history/favorite_manager_list", "/api/history/favorite_topic_list"};
        PullToRefreshListView pull = (PullToRefreshListView) activity.findViewById(R.id.me_attention_listview);
        for (int i = 0; i < 3; i++) {
            // Each list endpoint is taken down just before its tab is chosen, so that tab's
            // requests fail.
            Backend.down(paths[i]);
            tab(TABS[i]);
            pull.setRefreshing(false);
            BackendSupport.settle();
            assertEquals("请检查网络设置", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_toast)).getText().toString());
            assertFalse(pull.isRefreshing());
            // BackendSupport.loading() is expected to be false once each failure has been handled.
            assertFalse(BackendSupport.loading());
        }
        // the failed pull-ups gave their pages back
        assertEquals(1, activity.companyPage);
        assertEquals(1, activity.executivePage);
        assertEquals(1, activity.postPage);
        tab(TABS[0]);
        // The company tab still lists its one row while its list endpoint stays down.
        assertEquals(1, rows());
    }
}
