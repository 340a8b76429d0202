// Stand-in for a JPush SDK internal: string helpers.
package cn.jpush.android.util;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
