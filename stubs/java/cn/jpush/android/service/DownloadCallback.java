// Stand-in for a JPush SDK internal: the progress of a DownloadService download (none runs here).
package cn.jpush.android.service;

public class DownloadCallback {

    public DownloadCallback(DownloadService service, boolean notifyDone, int notificationId) {
    }
}
