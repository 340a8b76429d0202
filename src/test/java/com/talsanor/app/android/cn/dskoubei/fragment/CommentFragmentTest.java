/*
 * Tests the topic feed tab of MainActivity. setUp builds the main screen, settles its backend
 * calls and switches to the comment tab, keeping the pull-to-refresh list and its inner ListView
 * in fields that the tests share. The inner ListView has two header rows before the topics, so
 * counts read 2 + n and the first topic sits at position 2. In these tests setRefreshing(true)
 * reloads from the first page and setRefreshing(false) asks for the next one.
 */
package com.talsanor.app.android.cn.dskoubei.fragment;

import static com.talsanor.app.android.cn.dskoubei.BackendSupport.dialogText;
import static com.talsanor.app.android.cn.dskoubei.BackendSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.talsanor.app.android.cn.dskoubei.BackendSupport;
import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.activity.MainActivity;
import com.talsanor.app.android.cn.dskoubei.activity.PostDetailActivity;
import com.talsanor.app.android.cn.dskoubei.activity.SearchPostActivity;
import com.talsanor.app.android.cn.dskoubei.dialog.ToastDialog;
import com.talsanor.app.android.cn.dskoubei.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class CommentFragmentTest {
    ActivityController<MainActivity> controller;
    MainActivity main;
    PullToRefreshListView list;
    ListView lv;

    @Before
    public void setUp() {
        BackendSupport.reset();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        BackendSupport.settle();
        main.findViewById(R.id.main_comment).performClick();
        list = (PullToRefreshListView) main.findViewById(R.id.fragment_comment_listview);
        lv = list.getRefreshableView();
    }

    String title(int position) {
        // Builds a fresh row from the adapter instead of reading an on-screen child, so rows
        // outside the visible area can be checked too.
        View row = lv.getAdapter().getView(position, null, lv);
        return ((TextView) row.findViewById(R.id.company_post_item_title)).getText().toString();
    }

    @Test
    public void feedListsLatestTopicsPagesAndOpensPost() {
        // the pull-down header and the banner/search header, then the topics, the home-pinned one first
        assertEquals(2 + 5, lv.getCount());
        // Position 2 is the pinned topic, and its title carries the prefix the list adds for
        // pinning.
        assertEquals("置 顶 精 华 康源的牙膏好用吗", title(2));
        assertEquals("直销行业聊聊", title(3));

        sixteenTopics();
        // Five topics plus the 16 posted make 21; the first page holds 20. So the reload shows 20,
        // with the newest, "新帖15", right after the pinned one.
        list.setRefreshing(true);
        BackendSupport.settle();
        assertEquals(2 + 20, lv.getCount());
        assertEquals("新帖15", title(3));
        assertFalse(list.isRefreshing());
        list.setRefreshing(false);
        BackendSupport.settle();
        // The next page brings the 21st, the oldest topic, at position 22 (two headers plus index
        // 20).
        assertEquals(2 + 21, lv.getCount());
        assertEquals("康源的售后", title(22));
        // With nothing left, another page request keeps 21 rows and still stops the spinner.
        list.setRefreshing(false);
        BackendSupport.settle();
        assertEquals(2 + 21, lv.getCount());
        assertFalse(list.isRefreshing());

        // Position 2 is the pinned topic; its topic id and company id go to the detail screen.
        lv.performItemClick(null, 2, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PostDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("101", intent.getStringExtra("commentId"));
        assertEquals("1", intent.getStringExtra("companyId"));
        assertTrue(intent.getBooleanExtra("canEnter", false));
    }

    /** 16 topics more: a first page of 20 and a second of 1. */
    void sixteenTopics() {
        for (int i = 0; i < 16; i++) {
            // Topics are posted directly to the backend with another user's token, not through the
            // app's screens.
            BackendSupport.post("https://www.reviews.example/api/comment/topic_save", "objectId", "2", "objectType", "1",
                    "title", "新帖" + i, "content", "内容" + i, "token", "token-laowang");
        }
    }

    @Test
    public void failedPageStopsTheSpinnerSaysSoAndLoadsAgain() {
        // Only the topic list is down, so the page request fails while the rest of the tab still
        // works.
        Backend.down("/api/comment/topic_list");
        list.setRefreshing(false);
        BackendSupport.settle();
        assertFalse(list.isRefreshing());
        assertEquals("请检查网络设置", dialogText(ToastDialog.class, R.id.dialog_toast));

        BackendSupport.reset();
        // After the reset there are again 21 topics.
        sixteenTopics();
        list.setRefreshing(false);
        BackendSupport.settle();
        // The retry yields 2 + 6: the 5 rows already shown plus the single topic of page 2. This
        // shows the failed request did not advance the page counter.
        assertEquals(2 + 6, lv.getCount());
        assertEquals("康源的售后", title(7));
    }

    @Test
    public void theBannerThreadEndsWithTheScreen() throws InterruptedException {
        CommentFragment feed = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CommentFragment) feed = (CommentFragment) fragment;
        }
        // adsThread is read directly from the fragment, which is possible because the test shares
        // its package.
        Thread ads = feed.adsThread;
        assertTrue(ads.isAlive());
        controller.pause().stop().destroy();
        // join(2000) bounds the wait, so a thread that ignores the destroy fails the next assert
        // instead of hanging the test.
        ads.join(2000);
        assertFalse(ads.isAlive());
    }

    @Test
    public void bannerAndSearchBarOpenTheirScreens() {
        ViewPager ads = (ViewPager) lv.findViewById(R.id.praise_viewpager);
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertEquals(3, ((ViewGroup) lv.findViewById(R.id.praise_ads_indicator)).getChildCount());
        // page 99 shows the first banner, a topic
        ads.setCurrentItem(99, false);
        tap(ads);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PostDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("101", intent.getStringExtra("commentId"));

        main.findViewById(R.id.comment_listview_head_button).performClick();
        assertEquals(SearchPostActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // without banners a tap on their place opens nothing
        Backend.down("/api/common/banners");
        // A new MainActivity with the banners endpoint down; main and lv are replaced, and list
        // still points at the first screen.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BackendSupport.settle();
        main.findViewById(R.id.main_comment).performClick();
        lv = ((PullToRefreshListView) main.findViewById(R.id.fragment_comment_listview)).getRefreshableView();
        tap(lv.findViewById(R.id.praise_viewpager));
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
