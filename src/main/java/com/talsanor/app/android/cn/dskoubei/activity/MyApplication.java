/*
 * Keeps a list of the activities that register themselves. Each activity calls init before
 * addActivity, because the list is created lazily and addActivity would fail on a null list.
 */
package com.talsanor.app.android.cn.dskoubei.activity;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {

    List<Activity> activityList;

    public void init() {
        if (activityList == null) {
            activityList = new ArrayList<Activity>();
        }
    }

    public void addActivity(Activity activity) {
        activityList.add(activity);
    }
}
