/*
 * Checks the topic search screen in one pass. A keyword lists topics whose rows open the post
 * detail, a keyword with no match shows the hint, and a failed request shows the network message.
 * awaitCalls lets a search's request finish on its worker thread without running the main looper.
 * That way the test can see the state between the answer arriving and the screen using it.
 */
package com.talsanor.app.android.cn.dskoubei.activity;

import static com.talsanor.app.android.cn.dskoubei.BackendSupport.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talsanor.app.android.cn.dskoubei.BackendSupport;
import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.dialog.ToastDialog;
import com.talsanor.app.android.cn.dskoubei.http.ConnectionPostThread;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class SearchPostActivityTest {

    @Before
    public void setUp() {
        BackendSupport.reset();
    }

    @Test
    public void keywordListsTopicsOpensPostAndNoMatchShowsHint() throws InterruptedException {
        SearchPostActivity activity = Robolectric.buildActivity(SearchPostActivity.class).setup().get();
        TextView hint = (TextView) activity.findViewById(R.id.search_textView);
        assertEquals("请输入您要搜索的帖子名称", hint.getText().toString());
        EditText box = (EditText) activity.findViewById(R.id.search_context);
        ListView list = (ListView) activity.findViewById(R.id.search_listView);
        box.requestFocus();
        box.setText("康源");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        BackendSupport.settle();
        assertEquals(3, list.getCount());
        assertEquals(View.GONE, hint.getVisibility());
        // The row is built fresh from the adapter, and the first match's title is read from that
        // view.
        TextView title = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.company_post_item_title);
        assertEquals("康源年会见闻", title.getText().toString());

        list.performItemClick(null, 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PostDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The clicked topic's id reaches PostDetailActivity as commentId, the extra that screen
        // reads.
        assertEquals("102", intent.getStringExtra("commentId"));

        box.setText("没有这种帖子");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // the reply is in, the screen has not handled it yet: the list still holds the rows it shows
        awaitCalls();
        assertEquals(3, list.getAdapter().getCount());
        BackendSupport.settle();
        // After settling, the empty answer clears the list and the hint comes back with the
        // no-match text.
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals("抱歉，没有搜索到相关帖子详情", hint.getText().toString());
        assertEquals("[]", Backend.cleartext().toString());

        Backend.down("/api/search/topic");
        box.setText("康源");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        BackendSupport.settle();
        assertEquals("请检查网络设置", dialogText(ToastDialog.class, R.id.dialog_toast));
        // The failure must close the loading dialog as well as show the toast.
        assertFalse(BackendSupport.loading());
    }

    /** Waits for the app's backend calls without running the main looper. */
    static void awaitCalls() throws InterruptedException {
        // getAllStackTraces holds only threads alive at the call, so requests that have already
        // ended are skipped. Each join waits at most 20 seconds.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof ConnectionPostThread) thread.join(20000);
        }
    }
}
