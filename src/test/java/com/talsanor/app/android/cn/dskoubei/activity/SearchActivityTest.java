/*
 * Tests the company search. A keyword and the IME search action list matching companies, an empty
 * result shows a hint, a row opens its company, and a failed search leaves the list as it was.
 * search sets the text, fires the action and settles, so the answer reaches the list.
 */
package com.talsanor.app.android.cn.dskoubei.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static com.talsanor.app.android.cn.dskoubei.BackendSupport.dialogText;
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
public class SearchActivityTest {
    SearchActivity activity;
    EditText input;
    ListView list;
    TextView hint;

    @Before
    public void setUp() {
        BackendSupport.reset();
        activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        input = (EditText) activity.findViewById(R.id.search_context);
        list = (ListView) activity.findViewById(R.id.search_listView);
        hint = (TextView) activity.findViewById(R.id.search_textView);
    }

    void search(String keyword) {
        input.setText(keyword);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        BackendSupport.settle();
    }

    @Test
    public void keywordListsCompaniesAndRowOpensCompany() {
        assertEquals("请输入您要搜索的企业名称", hint.getText().toString());
        search("美佳");
        assertEquals(1, list.getCount());
        assertEquals(View.GONE, hint.getVisibility());
        // Row 0 is the only match, and it opens CompanyActivity with its companyId.
        list.performItemClick(null, 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CompanyActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("2", intent.getStringExtra("companyId"));
        assertEquals("[]", Backend.cleartext().toString());
    }

    @Test
    public void noMatchShowsHint() {
        search("不存在的企业");
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals("抱歉，没有搜索到相关企业", hint.getText().toString());
    }

    @Test
    public void aSecondSearchChangesTheListOnlyWhenItIsShownAndAFailureSaysSo() throws InterruptedException {
        search("美佳");
        input.setText("有限公司");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Joining each ConnectionPostThread for up to 20 seconds waits for the request without
        // running the main looper. That lets the list's data be checked before the result is
        // delivered.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof ConnectionPostThread) thread.join(20000);
        }
        // the answer is in, the main looper has not run yet: the list still shows what it was told
        assertEquals(1, list.getAdapter().getCount());
        // Settling delivers the second answer, and the list then shows its three rows.
        BackendSupport.settle();
        assertEquals(3, list.getCount());

        Backend.down("/api/search/company");
        search("天和");
        // With the endpoint down, the loading dialog must close and the network toast must show,
        // while the three earlier rows stay.
        assertFalse(BackendSupport.loading());
        assertEquals("请检查网络设置", dialogText(ToastDialog.class, R.id.dialog_toast));
        assertEquals(3, list.getCount());
    }
}
