// Stand-in for a JPush SDK internal: a pushed message, as DownloadService and PushReceiver pass it
// in intents. There is no push server; only a test makes one.
package cn.jpush.android.data;

import java.io.Serializable;

public class PushMessage implements Serializable {

    public String messageId;
    public String title;
    public String statusText;
    public boolean readyToStart;
    public boolean skipDownload;
    public boolean needsReport;
    public int downloadState;

    public boolean isFile() {
        return this instanceof FileMessage;
    }

    public boolean isFileMessage() {
        return this instanceof FileMessage;
    }

    public boolean isSilentDownload() {
        return false;
    }

    public boolean notifiesOnDownload() {
        return false;
    }

    public boolean isClearable() {
        return true;
    }

    public String getFilePath() {
        return null;
    }
}
