package com.talsanor.app.android.cn.dskoubei.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.TextView;

import com.talsanor.app.android.cn.dskoubei.BackendSupport;
import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.dialog.ImageDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AlbumActivityTest {

    @Before
    public void setUp() {
        BackendSupport.reset();
    }

    AlbumActivity open(String objectId, String objectType) {
        AlbumActivity activity = Robolectric.buildActivity(AlbumActivity.class,
                new Intent().putExtra("objectId", objectId).putExtra("objectType", objectType)).setup().get();
        do BackendSupport.settle(); while (!shadowOf(Looper.getMainLooper()).isIdle());
        return activity;
    }

    @Test
    public void photosOfCompanyOpenImageDialogAtTappedPhoto() {
        AlbumActivity activity = open("1", "1");
        assertEquals("企业图片", ((TextView) activity.findViewById(R.id.album_title)).getText().toString());
        GridView grid = (GridView) activity.findViewById(R.id.album_gridView);
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(null, 1, 0);
        ImageDialog dialog = (ImageDialog) ShadowDialog.getLatestDialog();
        ViewPager pager = (ViewPager) dialog.findViewById(R.id.dialog_viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void photosOfExecutive() {
        AlbumActivity activity = open("11", "2");
        assertEquals("高管图片", ((TextView) activity.findViewById(R.id.album_title)).getText().toString());
        assertEquals(1, ((GridView) activity.findViewById(R.id.album_gridView)).getAdapter().getCount());
    }
}
