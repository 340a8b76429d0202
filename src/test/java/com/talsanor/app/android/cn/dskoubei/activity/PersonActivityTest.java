/*
 * Robolectric tests for the executive page, opened with a managerId while a user is logged in.
 * setUp loads manager 11, whose list holds a page header, a comments header, one comment and a
 * "see more" row below the pull-to-refresh header. The tests check what each part of the page
 * opens, toggling the favourite and posting a comment, failure handling, that share waits for the
 * executive to load, and that an avatar address answering with something that is not an image
 * neither crashes nor gets cached. started() reads the next recorded activity start and checks its
 * target.
 */
package com.talsanor.app.android.cn.dskoubei.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static com.talsanor.app.android.cn.dskoubei.BackendSupport.dialogText;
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
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.dialog.HttpErrorDialog;
import com.talsanor.app.android.cn.dskoubei.dialog.ImageDialog;
import com.talsanor.app.android.cn.dskoubei.dialog.ToastDialog;
import com.talsanor.app.android.cn.dskoubei.http.ConnectionPostThread;
import com.talsanor.app.android.cn.dskoubei.library.PullToRefreshListView;

import backend.Backend;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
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

    /**
     * Fails unless the next activity the page started is the given class, then returns its intent
     * so the caller can check extras.
     */
    Intent started(Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void pageShowsExecutiveAndOpensItsParts() {
        assertEquals("张康源", text(list, R.id.executive_comment_executive_name));
        assertEquals("董事长", text(list, R.id.executive_comment_executive_position));
        // The photo grid sits inside the page header, so it is found through the list rather than
        // the activity.
        GridView photos = (GridView) list.findViewById(R.id.executive_comment_gridview);
        assertEquals(4, photos.getAdapter().getCount());
        photos.performItemClick(null, 0, 0);
        // Tapping a photo opens an ImageDialog over the page instead of starting an activity.
        assertEquals(ImageDialog.class, ShadowDialog.getLatestDialog().getClass());
        // PTR header, page header, comments header, one comment, "see more"
        assertEquals(5, list.getCount());
        assertEquals("张董很有远见。", text(list.getAdapter().getView(3, null, list), R.id.comment_listview_context));

        // Position 3 is the single comment, which opens CommentDetailActivity for comment 303.
        list.performItemClick(null, 3, 0);
        assertEquals("303", started(CommentDetailActivity.class).getStringExtra("commentId"));
        TextView pictures = (TextView) list.findViewById(R.id.company_register_count);
        assertEquals(View.VISIBLE, pictures.getVisibility());
        assertEquals("4张", pictures.getText().toString());
        pictures.performClick();
        // objectType 2 is what this page sends for the album, the comment list and new comments
        // alike.
        assertEquals("2", started(AlbumActivity.class).getStringExtra("objectType"));
        // The see-more row at position 4 opens the full comment list for manager 11.
        list.getAdapter().getView(4, null, list).findViewById(R.id.head_name).performClick();
        Intent more = started(CommentListActivity.class);
        assertEquals("11", more.getStringExtra("objectId"));
        assertEquals("2", more.getStringExtra("objectType"));
    }

    @Test
    public void favouriteTogglesAndCommentPosts() {
        ImageView store = (ImageView) activity.findViewById(R.id.executive_store);
        // Manager 11 starts favourited, shown by the stored icon; one click removes the favourite
        // and swaps the icon.
        assertEquals(R.mipmap.stored, shadowOf(store.getDrawable()).getCreatedFromResId());
        store.performClick();
        BackendSupport.settle();
        assertEquals(R.mipmap.company_store, shadowOf(store.getDrawable()).getCreatedFromResId());
        assertEquals(null, Backend.find("favorites", "objectId", "11"));

        // The comment button in the comments header at position 2 brings up the edit bar.
        list.getAdapter().getView(2, null, list).findViewById(R.id.head_comment).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.company_save_edit).getVisibility());
        EditText content = (EditText) activity.findViewById(R.id.post_detail_reply);
        content.setText("有担当");
        activity.findViewById(R.id.post_detail_send).performClick();
        BackendSupport.settle();
        // A successful send clears the input and inserts the new comment at position 3, ahead of
        // the old one, so the list grows from 5 to 6.
        assertEquals("", content.getText().toString());
        assertEquals(6, list.getCount());
        assertEquals("有担当", text(list.getAdapter().getView(3, null, list), R.id.comment_listview_context));
        assertEquals("2", Backend.find("comments", "content", "有担当").getString("objectType"));
        assertEquals("[]", Backend.cleartext().toString());
    }

    @Test
    public void failedPraiseSendOrPullEndsItsProgressAndSaysSo() {
        // Each failure below takes down only the endpoint its own action uses, then checks that
        // loading ends and an error is shown.
        Backend.down("/api/comment/op");
        list.getAdapter().getView(3, null, list).findViewById(R.id.comment_listview_praise).performClick();
        BackendSupport.settle();
        assertFalse(BackendSupport.loading());
        assertEquals("请检查网络设置", dialogText(ToastDialog.class, R.id.dialog_toast));

        Backend.down("/api/comment/topic_save");
        ((EditText) activity.findViewById(R.id.post_detail_reply)).setText("有担当");
        activity.findViewById(R.id.post_detail_send).performClick();
        BackendSupport.settle();
        assertFalse(BackendSupport.loading());
        assertEquals(HttpErrorDialog.class, ShadowDialog.getLatestDialog().getClass());

        // Both requests of a pull-down are taken down, so refreshing can end only through the
        // failure path.
        Backend.down("/api/manager/detail");
        Backend.down("/api/comment/comment_list");
        PullToRefreshListView pull = (PullToRefreshListView) activity.findViewById(R.id.executive_listview);
        pull.setRefreshing(true);
        BackendSupport.settle();
        assertFalse(pull.isRefreshing());
    }

    @Test
    public void shareWaitsForTheExecutive() {
        // With the detail endpoint down, manager 12 never loads before the share button is
        // clicked.
        Backend.down("/api/manager/detail");
        PersonActivity early = Robolectric.buildActivity(PersonActivity.class, new Intent().putExtra("managerId", "12")).setup().get();
        BackendSupport.settle();
        early.findViewById(R.id.executive_share).performClick();
        BackendSupport.settle();
        // A score of 500 after the click is this test's evidence that no share was recorded.
        assertEquals(500, Backend.user("koubei").getIntValue("score"));
    }

    /** Waits for the app's backend calls and the avatar download without running the main looper. */
    void joinCalls() throws InterruptedException {
        // Every live thread is scanned: ConnectionPostThread instances carry backend calls, and
        // nested or anonymous classes of PersonActivity get names that start with its name
        // followed by $.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof ConnectionPostThread || thread.getClass().getName().startsWith(PersonActivity.class.getName() + "$")) {
                // Each join waits at most 20 seconds, so a stuck thread cannot hang the suite.
                thread.join(20000);
            }
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void avatarThatIsNoImageIsNeitherSavedNorACrash() throws InterruptedException {
        // Only create() runs, so the later lifecycle steps of setup() have not happened when the
        // avatar is replaced.
        PersonActivity other = Robolectric.buildActivity(PersonActivity.class, new Intent().putExtra("managerId", "12")).create().get();
        joinCalls();
        // the avatar address answers with a web page
        other.executive.put("avatar", "https://www.appsite.example/h5/share_manager/managerId/12");
        final List<Throwable> crashes = new ArrayList<Throwable>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught errors on any thread are collected instead of ending the run, so a failure on a
        // background thread shows up in the assertion below.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                crashes.add(e);
            }
        });
        try {
            BackendSupport.settle();
            joinCalls();
            BackendSupport.settle();
        } finally {
            // The previous handler is restored in finally, so later tests keep it even if settle
            // throws.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals("[]", crashes.toString());
        // The image loader's cache file for manager 12 must not exist, because the reply was not
        // an image.
        assertFalse(new File(StorageUtils.getOwnCacheDirectory(other, "imageloader/Cache"), "12.png").exists());
    }
}
