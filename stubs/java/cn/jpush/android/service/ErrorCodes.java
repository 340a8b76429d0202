// Stand-in for a JPush SDK internal: the report for a message or error code, here the id itself.
package cn.jpush.android.service;

public class ErrorCodes {

    public static String forMessage(String messageId) {
        return messageId;
    }

    public static String forError(String code) {
        return code;
    }
}
