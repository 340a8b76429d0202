/*
 * Checks that the point-detail screen splits user 1's score records into a 今天 section and a 本月
 * section, with the right number of rows in each. The expected counts come straight from the
 * backend's "scores" state, so the test holds whatever day it runs on. The shown rows are counted
 * by walking the PinnedSectionListView adapter.
 */
package com.talsanor.app.android.cn.dskoubei.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListAdapter;

import com.alibaba.fastjson.JSONObject;
import com.talsanor.app.android.cn.dskoubei.BackendSupport;
import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.object.MyData;
import com.talsanor.app.android.cn.dskoubei.view.PinnedSectionListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class PointDetailActivityTest {

    @Before
    public void setUp() {
        BackendSupport.reset();
        BackendSupport.login("koubei");
    }

    @Test
    public void todayAndThisMonthShowTheirOwnRecordsInTheirSections() {
        // The activity is built and fully set up before settle, so the score request it starts
        // during its lifecycle is answered and delivered before anything is read.
        PointDetailActivity activity = Robolectric.buildActivity(PointDetailActivity.class,
                new Intent().putExtra("userId", "1").putExtra("title", 0)).setup().get();
        BackendSupport.settle();

        // A record counts for today when its spendTime starts with today's yyyy-MM-dd. Failing
        // that, it counts for the month when it starts with the first seven characters, which are
        // the year and month.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        int todays = 0, months = 0;
        for (Object o : Backend.state().getJSONArray("scores")) {
            JSONObject s = (JSONObject) o;
            if (!s.getString("userId").equals("1")) continue;
            if (s.getString("spendTime").startsWith(today)) todays++;
            else if (s.getString("spendTime").startsWith(today.substring(0, 7))) months++;
        }
        ListAdapter adapter = ((PinnedSectionListView) activity.findViewById(R.id.main_pslv)).getAdapter();
        int shownToday = 0, shownMonth = 0;
        String sections = "";
        for (int i = 0; i < adapter.getCount(); i++) {
            MyData row = (MyData) adapter.getItem(i);
            // Section rows are joined in order, so the headers must be exactly 今天 then 本月, each
            // once. Every other row is counted by the label in its date field.
            if (row.type == MyData.SECTION) sections += row.date;
            else if (row.date.equals("今天")) shownToday++;
            else if (row.date.equals("本月")) shownMonth++;
        }
        assertEquals("今天本月", sections);
        assertEquals(todays, shownToday);
        // each record once: the seed's record of yesterday under 本月, unless today is the 1st
        assertEquals(months, shownMonth);
        assertEquals("[]", Backend.cleartext().toString());
    }
}
