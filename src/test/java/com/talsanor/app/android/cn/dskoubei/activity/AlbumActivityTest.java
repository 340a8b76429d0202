/*
 * Tests AlbumActivity against Backend data. The album is reached by tapping the photo count on a
 * company or executive page, and its grid holds four photos. Tapping a photo opens an ImageDialog
 * on that same photo. Photos still show when the user leaves and returns before the load
 * completes. A failed load closes the loading dialog and shows the network toast. Each test starts
 * from Backend.reset, so the seed data and logged-out state are the same every time.
 */
package com.talsanor.app.android.cn.dskoubei.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static com.talsanor.app.android.cn.dskoubei.BackendSupport.dialogText;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.talsanor.app.android.cn.dskoubei.BackendSupport;
import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.dialog.ImageDialog;
import com.talsanor.app.android.cn.dskoubei.dialog.ToastDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class AlbumActivityTest {

    @Before
    public void setUp() {
        BackendSupport.reset();
    }

    /** Taps the "4张" link of the company page or the executive page, and opens the album it starts. */
    AlbumActivity open(Class<? extends Activity> page, String extra, String id) {
        // The extra name depends on the page: the tests pass companyId for CompanyActivity and
        // managerId for PersonActivity.
        Activity owner = Robolectric.buildActivity(page, new Intent().putExtra(extra, id)).setup().get();
        BackendSupport.settle();
        // Both pages show the photo count under the same view id, which is why one helper serves
        // both.
        TextView pictures = (TextView) owner.findViewById(R.id.company_register_count);
        assertEquals(View.VISIBLE, pictures.getVisibility());
        assertEquals("4张", pictures.getText().toString());
        pictures.performClick();
        AlbumActivity activity = Robolectric.buildActivity(AlbumActivity.class, shadowOf(owner).getNextStartedActivity()).setup().get();
        do BackendSupport.settle(); while (!shadowOf(Looper.getMainLooper()).isIdle());
        return activity;
    }

    @Test
    public void photosOfCompanyOpenImageDialogAtTappedPhoto() {
        AlbumActivity activity = open(CompanyActivity.class, "companyId", "1");
        assertEquals("企业图片", ((TextView) activity.findViewById(R.id.album_title)).getText().toString());
        GridView grid = (GridView) activity.findViewById(R.id.album_gridView);
        assertEquals(4, grid.getAdapter().getCount());
        // Position 1 is the second photo. The dialog's pager must open at that same index, out of
        // the same four pictures.
        grid.performItemClick(null, 1, 0);
        ImageDialog dialog = (ImageDialog) ShadowDialog.getLatestDialog();
        ViewPager pager = (ViewPager) dialog.findViewById(R.id.dialog_viewpager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // Backend.cleartext() must list nothing after the album and dialog have loaded.
        assertEquals("[]", Backend.cleartext().toString());
    }

    @Test
    public void photosOfExecutive() {
        AlbumActivity activity = open(PersonActivity.class, "managerId", "11");
        assertEquals("高管图片", ((TextView) activity.findViewById(R.id.album_title)).getText().toString());
        assertEquals(4, ((GridView) activity.findViewById(R.id.album_gridView)).getAdapter().getCount());
    }

    @Test
    public void photosArriveAfterABriefLeaveAndAFailureSaysSo() {
        Intent intent = new Intent().putExtra("objectId", "1").putExtra("objectType", "1");
        ActivityController<AlbumActivity> controller = Robolectric.buildActivity(AlbumActivity.class, intent);
        // the user leaves before the photos arrive
        controller.create().start().resume().pause().stop();
        // The load completes while the activity is stopped. After restart, the grid must still
        // hold the four photos.
        BackendSupport.settle();
        controller.restart().start().resume();
        BackendSupport.settle();
        assertEquals(4, ((GridView) controller.get().findViewById(R.id.album_gridView)).getCount());

        // From here on the album endpoint fails. A fresh activity's load must close its loading
        // dialog and show the network toast.
        Backend.down("/api/common/album");
        Robolectric.buildActivity(AlbumActivity.class, intent).setup();
        BackendSupport.settle();
        assertFalse(BackendSupport.loading());
        assertEquals("请检查网络设置", dialogText(ToastDialog.class, R.id.dialog_toast));
    }
}
