package com.talsanor.app.android.cn.dskoubei;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.talsanor.app.android.cn.dskoubei";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String FLAVOR = "yingyongbao";
  public static final int VERSION_CODE = 13;
  public static final String VERSION_NAME = "1.0.12";
}
