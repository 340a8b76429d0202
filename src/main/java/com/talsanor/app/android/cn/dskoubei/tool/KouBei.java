/*
 * Static fields, shared by the whole process, hold the current user's session values; until
 * something sets them, they keep these defaults.
 */
package com.talsanor.app.android.cn.dskoubei.tool;

/**
 * 当前登录用户的会话信息（启动时由MainActivity从SharedPreferences "user"读入）
 */
public class KouBei {

    public static String USERTOKEN = "";
    public static String USERID = "0";
    public static String USERNAME = "";
    public static String USERAVATAR = "";
    public static String USERSCORE = "0";
    public static String USERSIGNATURE = "";
    public static boolean USERGENDER = false;
    //是否有新消息
    public static boolean NEWIMFOR = false;
}
