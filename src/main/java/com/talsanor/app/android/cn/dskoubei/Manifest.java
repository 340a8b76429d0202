/*
 * Declares the app's custom JPush message permission name as a constant.
 */
package com.talsanor.app.android.cn.dskoubei;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.talsanor.app.android.cn.dskoubei.permission.JPUSH_MESSAGE";
  }
}
