/*
 * Tests the ranking tabs held in MainActivity's pager. Each page is a PraiseLicensedFragment taken
 * from PraiseAdapter.getItem, and list(i) finds its pull-to-refresh list. The inner ListView has
 * two header rows before the companies, hence counts like 2 + 2. setUp builds the main screen and
 * settles its backend calls, and tearDown resets MainActivity.isForeground. The tests cover
 * switching tabs and paging, the banner and its taps, and endpoints that fail.
 */
package com.talsanor.app.android.cn.dskoubei.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static com.talsanor.app.android.cn.dskoubei.BackendSupport.dialogText;
import static com.talsanor.app.android.cn.dskoubei.BackendSupport.tap;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.talsanor.app.android.cn.dskoubei.BackendSupport;
import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.activity.ActActivity;
import com.talsanor.app.android.cn.dskoubei.activity.CompanyActivity;
import com.talsanor.app.android.cn.dskoubei.activity.MainActivity;
import com.talsanor.app.android.cn.dskoubei.adapter.PraiseAdapter;
import com.talsanor.app.android.cn.dskoubei.dialog.ToastDialog;
import com.talsanor.app.android.cn.dskoubei.library.PullToRefreshListView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class PraiseFragmentTest {
    MainActivity main;
    ViewPager pager;

    @Before
    public void setUp() {
        BackendSupport.reset();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BackendSupport.settle();
        pager = (ViewPager) main.findViewById(R.id.view_pager);
    }

    @After
    public void tearDown() {
        MainActivity.isForeground = false;
    }

    PraiseLicensedFragment page(int i) {
        return (PraiseLicensedFragment) ((PraiseAdapter) pager.getAdapter()).getItem(i);
    }

    PullToRefreshListView list(int i) {
        // page(i).getView() must be non-null, so list(i) works only for a page whose view the
        // pager has created.
        return (PullToRefreshListView) page(i).getView().findViewById(R.id.praise_licensed_listview);
    }

    String name(ListView lv, int position) {
        return ((TextView) lv.getAdapter().getView(position, null, lv).findViewById(R.id.me_praise_company_name)).getText().toString();
    }

    @Test
    public void tabsListRankingsPageAndOpenCompany() {
        ListView licensed = list(0).getRefreshableView();
        assertEquals(2 + 2, licensed.getCount());
        assertEquals("康源日用品有限公司", name(licensed, 2));
        // The strip's first child holds the tab views. Clicking the third one (index 2) must move
        // the pager to page 2 and mark that tab selected.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.category_strip)).getChildAt(0);
        tabs.getChildAt(2).performClick();
        BackendSupport.settle();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(tabs.getChildAt(2).isSelected());
        ListView hot = list(2).getRefreshableView();
        assertEquals(2 + 3, hot.getCount());
        // Tab 1 has loaded its single company too, although it was never shown.
        assertEquals(2 + 1, list(1).getRefreshableView().getCount());
        assertEquals("天和保健品有限公司", name(list(1).getRefreshableView(), 2));

        // On the hot tab a further page request finds nothing more and shows the no-more-data
        // toast. A later reload keeps the same 3 rows.
        list(2).setRefreshing(false);
        BackendSupport.settle();
        assertEquals("没有更多数据，请稍后重试...", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_toast)).getText().toString());
        list(2).setRefreshing(true);
        BackendSupport.settle();
        assertEquals(2 + 3, hot.getCount());

        // Position 3 is the second company after the two headers, and its id "2" goes to
        // CompanyActivity.
        hot.performItemClick(null, 3, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CompanyActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("2", intent.getStringExtra("companyId"));
        assertEquals("[]", Backend.cleartext().toString());
    }

    @Test
    public void bannerCyclesAndTapOpensTarget() {
        ViewPager ads = (ViewPager) list(0).getRefreshableView().findViewById(R.id.praise_viewpager);
        assertEquals(View.VISIBLE, ads.getVisibility());
        tap(ads);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CompanyActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("2", intent.getStringExtra("companyId"));
        // After 3000 ms of looper time the banner has moved on, so the second tap opens the other
        // target, ActActivity, with its url extra.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        tap(ads);
        intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://www.appservice.example/fyb/guide", intent.getStringExtra("url"));
    }

    @Test
    public void failedPageEndsItsProgressAndSaysSo() {
        Backend.down("/api/company/company_list");
        list(0).setRefreshing(false);
        BackendSupport.settle();
        assertFalse(list(0).isRefreshing());
        // page stays 1 after the failure, so a failed request does not count as a loaded page, and
        // the rows stay at 2 + 2.
        assertEquals(1, page(0).page);
        assertEquals("请检查网络设置", dialogText(ToastDialog.class, R.id.dialog_toast));
        assertEquals(2 + 2, list(0).getRefreshableView().getCount());
    }

    @Test
    public void withoutRankingsOrBannersTheTabStillAnswers() {
        Backend.down("/api/company/company_list");
        // This screen is discarded; it only shows that loading ends even when the rankings fail.
        Robolectric.buildActivity(MainActivity.class).setup();
        BackendSupport.settle();
        assertFalse(BackendSupport.loading());
        Backend.down("/api/common/banners");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BackendSupport.settle();
        pager = (ViewPager) main.findViewById(R.id.view_pager);
        // With no banners, a tap on their place must start nothing.
        tap((ViewPager) list(0).getRefreshableView().findViewById(R.id.praise_viewpager));
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
