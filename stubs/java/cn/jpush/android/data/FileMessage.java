// Stand-in for a JPush SDK internal: a pushed message that carries a file (an app package).
package cn.jpush.android.data;

public class FileMessage extends PushMessage {

    public String filePath;
    public String packageName;
    public String appName;
    public boolean hasAppName;
    public String targetPackage;
    public int targetVersion;
    public boolean showNotification;
    public boolean autoInstall;

    @Override
    public String getFilePath() {
        return filePath;
    }
}
