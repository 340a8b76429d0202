// Stand-in for a JPush SDK internal: its logger. The tree's calls pass no text, so it logs nothing.
package cn.jpush.android.util;

public class Logger {

    public static void debug() {
    }

    public static void info() {
    }

    public static void warn() {
    }

    public static void error() {
    }

    public static void verbose() {
    }

    public static void exception() {
    }

    public static void log(String tag, String message) {
    }
}
