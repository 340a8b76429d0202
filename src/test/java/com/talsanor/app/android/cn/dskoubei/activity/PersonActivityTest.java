package com.talsanor.app.android.cn.dskoubei.activity;

import static org.junit.Assert.assertEquals;
import static com.talsanor.app.android.cn.dskoubei.BackendSupport.text;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talsanor.app.android.cn.dskoubei.BackendSupport;
import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.dialog.ImageDialog;
import com.talsanor.app.android.cn.dskoubei.library.PullToRefreshListView;

import backend.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PersonActivityTest {
    PersonActivity activity;
    ListView list;

    @Before
    public void setUp() {
        BackendSupport.reset();
        BackendSupport.login("koubei");
        activity = Robolectric.buildActivity(PersonActivity.class, new Intent().putExtra("managerId", "11")).setup().get();
        BackendSupport.settle();
        list = ((PullToRefreshListView) activity.findViewById(R.id.executive_listview)).getRefreshableView();
    }

    Intent started(Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void pageShowsExecutiveAndOpensItsParts() {
        assertEquals("张康源", text(list, R.id.executive_comment_executive_name));
        assertEquals("董事长", text(list, R.id.executive_comment_executive_position));
        GridView photos = (GridView) list.findViewById(R.id.executive_comment_gridview);
        assertEquals(4, photos.getAdapter().getCount());
        photos.performItemClick(null, 0, 0);
        assertEquals(ImageDialog.class, ShadowDialog.getLatestDialog().getClass());
        // PTR header, page header, comments header, one comment, "see more"
        assertEquals(5, list.getCount());
        assertEquals("张董很有远见。", text(list.getAdapter().getView(3, null, list), R.id.comment_listview_context));

        list.performItemClick(null, 3, 0);
        assertEquals("303", started(CommentDetailActivity.class).getStringExtra("commentId"));
        TextView pictures = (TextView) list.findViewById(R.id.company_register_count);
        assertEquals(View.VISIBLE, pictures.getVisibility());
        assertEquals("4张", pictures.getText().toString());
        pictures.performClick();
        assertEquals("2", started(AlbumActivity.class).getStringExtra("objectType"));
        list.getAdapter().getView(4, null, list).findViewById(R.id.head_name).performClick();
        Intent more = started(CommentListActivity.class);
        assertEquals("11", more.getStringExtra("objectId"));
        assertEquals("2", more.getStringExtra("objectType"));
    }

    @Test
    public void favouriteTogglesAndCommentPosts() {
        ImageView store = (ImageView) activity.findViewById(R.id.executive_store);
        assertEquals(R.mipmap.stored, shadowOf(store.getDrawable()).getCreatedFromResId());
        store.performClick();
        BackendSupport.settle();
        assertEquals(R.mipmap.company_store, shadowOf(store.getDrawable()).getCreatedFromResId());
        assertEquals(null, Backend.find("favorites", "objectId", "11"));

        list.getAdapter().getView(2, null, list).findViewById(R.id.head_comment).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.company_save_edit).getVisibility());
        EditText content = (EditText) activity.findViewById(R.id.post_detail_reply);
        content.setText("有担当");
        activity.findViewById(R.id.post_detail_send).performClick();
        BackendSupport.settle();
        assertEquals("", content.getText().toString());
        assertEquals(6, list.getCount());
        assertEquals("有担当", text(list.getAdapter().getView(3, null, list), R.id.comment_listview_context));
        assertEquals("2", Backend.find("comments", "content", "有担当").getString("objectType"));
        assertEquals("[]", Backend.cleartext().toString());
    }
}
