/*
 * Activity whose only code calls the superclass onCreate; it sets no layout or views.
 */
package com.talsanor.app.android.cn.dskoubei.activity;

import android.app.Activity;
import android.os.Bundle;

public class EarnPointActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
