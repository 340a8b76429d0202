/*
 * Turns date-tagged records into the flat row list of a sectioned list; each row is either a date
 * heading or a record with a time and a reason, and the type field tells them apart.
 */
package com.talsanor.app.android.cn.dskoubei.object;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 积分明细的一行：分组标题(日期，如"今天"、"本月")或一条记录(时间、原因)。
 */
public class MyData {

    public static final int SECTION = 0;
    public static final int ITEM = 1;

    public int type;
    public String date;
    public String time;
    public String reason;

    public MyData(int type, String date, String time, String reason) {
        this.type = type;
        this.date = date;
        this.time = time;
        this.reason = reason;
    }

    /**
     * 记录按date分组：每组先一行标题，后面每条记录一行。
     */
    public static ArrayList<MyData> getData(List<Map<String, String>> list) {
        ArrayList<MyData> data = new ArrayList<MyData>();
        String lastDate = null;
        for (Map<String, String> map : list) {
            String date = map.get("date");
            // Only consecutive equal dates share a heading, so records with the same date must be
            // adjacent or that date gets several headings; dates 今天, 今天, 本月 give heading, record,
            // record, heading, record.
            if (lastDate == null || !lastDate.equals(date)) {
                data.add(new MyData(SECTION, date, null, null));
                lastDate = date;
            }
            data.add(new MyData(ITEM, date, map.get("spendTime"), map.get("reason")));
        }
        return data;
    }
}
