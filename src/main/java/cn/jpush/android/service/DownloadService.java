/*
 * Runs push-driven file downloads one intent at a time on the IntentService worker thread and
 * drives the notifications around them. A static block fills the STRINGS table and creates the
 * shared pendingTasks queue, which onHandleIntent adds to and dispatchPending drains. onCreate
 * must run before any notification method, because it looks up the custom progress layout ids and
 * the NotificationManager. onHandleIntent checks the message and storage, shows a 0% progress
 * notification where needed, and hands the download to ConnectionState with a DownloadCallback.
 * The static helpers showResultNotification and onDownloadFinished take the service explicitly, so
 * they can be called from outside an instance method.
 */
package cn.jpush.android.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.RemoteViews;

import cn.jpush.android.PushGlobals;
import cn.jpush.android.api.PushApi;
import cn.jpush.android.data.DownloadReporter;
import cn.jpush.android.data.FileMessage;
import cn.jpush.android.data.NotificationFactory;
import cn.jpush.android.data.PushMessage;
import cn.jpush.android.util.Logger;
import cn.jpush.android.util.PushSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DownloadService extends IntentService {
   
    /**
     * Filled once by the static initializer; slot 0 names the worker thread, slot 1 is the extra
     * key under which a PushMessage travels in every intent built here, and the rest are log
     * prefixes, resource names and notification texts.
     */
    static final String[] STRINGS;

    /**
     * Static, so it is created by the first instance's onCreate and the same Bundle is handed to
     * every ConnectionState for the life of the process.
     */
    private static Bundle sharedBundle;
    /**
     * Assigned only at the end of the static block, after all 22 table slots are set; it is shared
     * by every service instance and by static callers.
     */
    public static ConcurrentLinkedQueue<PushMessage> pendingTasks;

    // Decodes the string table
    static {
        // step selects which slot receives the next decoded entry: the default case (step -1)
        // fills slot 0, steps 0 to 19 fill slots 1 to 20, and step 20 fills slot 21 and publishes
        // the table.
        String[] strings = new String[22];
        int index = 0;
        String encoded = "";
        int step = -1;
        outer: while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int skipXor;
            // A one-character entry goes straight to the XOR pass; longer entries first check
            // whether pos has already reached the end.
            if (length == 1) {
                skipXor = 0;
            } else {
                skipXor = 1;
            }
            while (true) {
                if (skipXor == 0) {
                    int keyIndex = pos;
                    char[] buffer = chars;
                    // Each pass XORs one character with one of five keys picked by its position
                    // modulo 5, then returns to the length check, so every character is
                    // transformed exactly once.
                    while (true) {
                        char ch = buffer[pos];
                        int key;
                        switch (keyIndex % 5) {
                            case 0:
                                key = 55;
                                break;
                            case 1:
                                key = 69;
                                break;
                            case 2:
                                key = 30;
                                break;
                            case 3:
                                key = 45;
                                break;
                            default:
                                key = 90;
                                break;
                        }
                        buffer[pos] = (char) (key ^ ch);
                        pos = keyIndex + 1;
                        if (length != 0) {
                            break;
                        }
                        buffer = chars;
                        keyIndex = pos;
                        pos = length;
                    }
                    skipXor = 1;
                    continue;
                }
                if (length <= pos) {
                    String decoded = new String(chars).intern();
                    switch (step) {
                        case 0:
                            strings[index] = decoded;
                            index = 2;
                            encoded = "";
                            step = 1;
                            continue outer;
                        case 1:
                            strings[index] = decoded;
                            index = 3;
                            encoded = "";
                            step = 2;
                            continue outer;
                        case 2:
                            strings[index] = decoded;
                            index = 4;
                            encoded = "";
                            step = 3;
                            continue outer;
                        case 3:
                            strings[index] = decoded;
                            index = 5;
                            encoded = "";
                            step = 4;
                            continue outer;
                        case 4:
                            strings[index] = decoded;
                            index = 6;
                            encoded = "";
                            step = 5;
                            continue outer;
                        case 5:
                            strings[index] = decoded;
                            index = 7;
                            encoded = "";
                            step = 6;
                            continue outer;
                        case 6:
                            strings[index] = decoded;
                            index = 8;
                            encoded = "";
                            step = 7;
                            continue outer;
                        case 7:
                            strings[index] = decoded;
                            index = 9;
                            encoded = "";
                            step = 8;
                            continue outer;
                        case 8:
                            strings[index] = decoded;
                            index = 10;
                            encoded = "";
                            step = 9;
                            continue outer;
                        case 9:
                            strings[index] = decoded;
                            index = 11;
                            encoded = "";
                            step = 10;
                            continue outer;
                        case 10:
                            strings[index] = decoded;
                            index = 12;
                            encoded = "";
                            step = 11;
                            continue outer;
                        case 11:
                            strings[index] = decoded;
                            index = 13;
                            encoded = "";
                            step = 12;
                            continue outer;
                        case 12:
                            strings[index] = decoded;
                            index = 14;
                            encoded = "";
                            step = 13;
                            continue outer;
                        case 13:
                            strings[index] = decoded;
                            index = 15;
                            encoded = "";
                            step = 14;
                            continue outer;
                        case 14:
                            strings[index] = decoded;
                            index = 16;
                            encoded = "";
                            step = 15;
                            continue outer;
                        case 15:
                            strings[index] = decoded;
                            index = 17;
                            encoded = "";
                            step = 16;
                            continue outer;
                        case 16:
                            strings[index] = decoded;
                            index = 18;
                            encoded = "";
                            step = 17;
                            continue outer;
                        case 17:
                            strings[index] = decoded;
                            index = 19;
                            encoded = "";
                            step = 18;
                            continue outer;
                        case 18:
                            strings[index] = decoded;
                            index = 20;
                            encoded = "";
                            step = 19;
                            continue outer;
                        case 19:
                            strings[index] = decoded;
                            index = 21;
                            encoded = "";
                            step = 20;
                            continue outer;
                        // Last entry: only here is the completed array published and the queue
                        // created, then the outer loop ends.
                        case 20:
                            strings[index] = decoded;
                            STRINGS = strings;
                            pendingTasks = new ConcurrentLinkedQueue<>();
                            break outer;
                        // Entry point of the sequence, since step starts at -1.
                        default:
                            strings[index] = decoded;
                            index = 1;
                            encoded = "";
                            step = 0;
                            continue outer;
                    }
                }
                skipXor = 0;
            }
        }
    }

    public DownloadService() {
	// IntentService uses this name for its worker thread.
	super(STRINGS[0]);
    }

    /**
     * Created lazily by updateProgressNotification and reused for every later progress update in
     * this instance.
     */
    private Notification notification;
    private RemoteViews remoteViews;
    NotificationManager notificationManager;
    /**
     * All five ids stay 0 unless onCreate's lookup succeeds; a layoutId of 0 makes progress
     * notifications fall back to the plain title-and-text form.
     */
    private Integer titleViewId = 0;
    private Integer progressBarId = 0;
    private Integer iconViewId = 0;
    private Integer percentViewId = 0;
    private Integer layoutId = 0;
    private MessageHandler messageHandler;

    /**
     * Static, so it can run when no service instance exists; it needs only a Context for
     * ServiceInterface.executePush.
     */
    public static void dispatchPending(Context context) {
        int n = pendingTasks.size();
        new StringBuilder(STRINGS[3]).append(n).toString();
        Logger.debug();

        ArrayList<PushMessage> notReady = new ArrayList<PushMessage>();
        PushMessage m;
        // Not-ready messages are held aside and re-offered only after the queue is empty; offering
        // them inside this loop would let poll return them again and the loop would never end.
        while ((m = pendingTasks.poll()) != null) {
	    if (m.readyToStart) {
	        new StringBuilder(STRINGS[4]).append(m.messageId).toString();
	        Logger.debug();
	        ServiceInterface.executePush(context, m);
	    } else {
	        Logger.verbose();
	        notReady.add(m);
	    }
        }

        // messages that are not ready yet go back into the queue
        for (PushMessage m2 : notReady) {
	    pendingTasks.offer(m2);
        }
    }

    Handler handler = new ServiceHandler(this);

    @Override
    public void onCreate() {
	Logger.debug();
	super.onCreate();

	// Handles the service's internal signals, such as the empty message 0 sent when storage is
	// unavailable.
	messageHandler = new MessageHandler(this, getApplicationContext());

	notificationManager = (NotificationManager) getSystemService(STRINGS[6]);

	// Only the first instance in the process creates the Bundle; later instances reuse it.
	if(sharedBundle == null) {
	    sharedBundle = new Bundle();
	}

	try {
	    // The lookup runs only while layoutId is still 0, so a layout id found once is not looked
	    // up again in this instance.
	    if (layoutId == 0) {
	        HashMap<String, Integer> ids = PushApi.getResourceIds(
		        STRINGS[7],
		        new String[] { STRINGS[10] });
	        // ids.get may return null if the key is absent, which is why
	        // updateProgressNotification tests layoutId for null as well as for being positive.
	        if (ids.size() > 0)
		    layoutId = ids.get(STRINGS[10]);

	        HashMap<String, Integer> inflateIds = PushApi.getResourceIds(
		        STRINGS[9], new String[] {
		            STRINGS[13],
		            STRINGS[8],
		            STRINGS[12],
		            STRINGS[11] });
	        if (inflateIds.size() > 0) {
		    titleViewId = inflateIds.get(STRINGS[13]);
		    progressBarId = inflateIds.get(STRINGS[8]);
		    iconViewId = inflateIds.get(STRINGS[12]);
		    percentViewId = inflateIds.get(STRINGS[11]);
	        }

	    }
	} catch (Exception e1) {
	    // A failed lookup leaves the ids at their defaults, so notifications use the fallback form
	    // instead of failing.
	    Logger.exception();
	}
    }

    @Override
    public void onDestroy() {
	Logger.debug();
	super.onDestroy();
    }

    PushMessage currentTask;

    @Override
    protected void onHandleIntent(Intent intent) {
	Logger.debug();

	// The message arrives as a Serializable extra under the same key that showTaskNotification and
	// the retry intent in showResultNotification use.
	currentTask = (PushMessage) intent
		.getSerializableExtra(STRINGS[1]);
	if (currentTask == null) {
	    Logger.warn();
	    return;
	}

	// When external storage is not in the expected state, the handler is told and nothing is
	// queued or downloaded.
	if (!Environment.getExternalStorageState().equals(
		STRINGS[2])) {
	    Logger.warn();
	    messageHandler.sendEmptyMessage(0);
	    return;
	}

	if (currentTask.skipDownload) {
	    Logger.debug();
	    return;
	}

	// The status code 1012 is reported before the download starts, and only for messages flagged
	// for reporting.
	if (currentTask.needsReport) {
	    ServiceInterface.reportStatus(currentTask.messageId, 1012, this);
	}

	// contains relies on PushMessage equality, so a message that is delivered again, such as a
	// retry, is not queued twice.
	if (!pendingTasks.contains(currentTask)) {
	    pendingTasks.offer(currentTask);
	}
	// Progress and result notifications use the id derived with argument 1, while
	// showTaskNotification uses argument 0.
	int notificationId = PushApi.getNotificationId(currentTask, 1);

	boolean downloadDisupt = false;

	if (currentTask.isSilentDownload()) {
	    downloadDisupt = true;
	} else {
	    boolean installed = false;
	    if (currentTask.isFileMessage()) {
	        FileMessage fileMessage = (FileMessage) currentTask;
	        if (!NotificationFactory.isAppInstalled(fileMessage.targetPackage, fileMessage.targetVersion, this)) {
	            updateProgressNotification(currentTask, notificationId, 0, 0);
	        } else {
	            installed = true;
	        }
	    }
	    // For a non-silent message the flag is true when the target app is already installed or
	    // the message notifies on download; only file messages whose app is missing get the 0%
	    // progress notification first.
	    downloadDisupt = installed || currentTask.notifiesOnDownload();
	}
	// Lowers the priority of the worker thread that ConnectionState is started from, so the
	// download competes less with the app's other threads.
	Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
	// The object is not kept; the DownloadCallback carries the service, the flag and the
	// notification id that later progress and result calls need.
	new ConnectionState(this, currentTask, sharedBundle,
		new DownloadCallback(this, downloadDisupt, notificationId), 3000);
    }

    final void updateProgressNotification(PushMessage message, int notificationId,
	    long currentBytes, long totalBytes) {
	// Icon, flags and content intent are set once; later calls change only the content.
	if (notification == null) {
	    notification = new Notification();
	    notification.icon = android.R.drawable.stat_sys_download;
	    notification.when = System.currentTimeMillis();
	    notification.flags = Notification.FLAG_ONGOING_EVENT;
	    notification.defaults = Notification.DEFAULT_LIGHTS;
	    final Intent proxy = new Intent();
	    final PendingIntent pending = PendingIntent.getActivity(
		    getApplicationContext(), notificationId, proxy, PendingIntent.FLAG_UPDATE_CURRENT);
	    notification.contentIntent = pending;
	}
	final String title = message.title;
	
	String contentText = STRINGS[5];
	// For the first call, (0, 0), 0/0 gives NaN and (int) NaN is 0 in Java, so the bar and the
	// percent view both start at 0; with 512 of 2048 bytes the value is 25.
	float percents = (float) currentBytes / (float) totalBytes * 100.f;
	if (totalBytes > 0)
	    contentText += (int)percents + "";
	
	// The custom layout is used only when onCreate found a positive layout id.
	if (layoutId != null && layoutId > 0) {
	    // Title and icon are written only when the views are first built; later calls update just
	    // the percent text and the bar.
	    if(remoteViews == null) {
	        remoteViews = new RemoteViews(getPackageName(), layoutId);
		remoteViews.setTextViewText(titleViewId, title);
		remoteViews.setImageViewResource(iconViewId, PushGlobals.iconResId);
	    }
	    remoteViews.setTextViewText(percentViewId, (int)percents + "");
	    remoteViews.setProgressBar(progressBarId, 100, (int)percents, false);
	    notification.contentView = remoteViews;

	} else {
	    // The fallback form gets the percent only through contentText, which has the number
	    // appended only when totalBytes is positive.
	    final Intent proxy = new Intent();
	    final PendingIntent pending = PendingIntent.getActivity(
		    getApplicationContext(), notificationId, proxy, PendingIntent.FLAG_UPDATE_CURRENT);
	    notification.setLatestEventInfo(this, title, contentText, pending);
	}

	// Reusing the same id replaces the previous progress notification instead of adding a new one.
	notificationManager.notify(notificationId, notification);
    }

    /**
     * progressDone true, or any non-file message, gets the intent from PushSettings.buildIntent; a
     * file message that is not done gets an intent to PushReceiver that carries the message
     * itself.
     */
    final void showTaskNotification(PushMessage message, boolean progressDone) {
	boolean clearable = message.isClearable();
	Intent intent = null;
	boolean carryMessage = false;
	if (!message.isFileMessage() || progressDone) {
	    final Context context = getApplicationContext();
	    intent = PushSettings.buildIntent(context, message, false);
	} else {
	    // This branch also writes statusText on the message, choosing the text by whether the
	    // message is clearable.
	    intent = new Intent();
	    intent.putExtra(STRINGS[1], message);
	    intent.setClass(getApplicationContext(), PushReceiver.class);
	    intent.setAction(STRINGS[14]);
	    carryMessage = true;
	    if (message.isClearable()) {
	        message.statusText = STRINGS[16];
	    } else {
	        message.statusText = STRINGS[15];
	    }
	}
	
        int notificationId = PushApi.getNotificationId(message, 0);
        Notification n = PushApi.buildNotification(getApplicationContext(), notificationId, intent, message, clearable, carryMessage);
    
        // buildNotification can return null, in which case only an error is logged and nothing is
        // shown.
        if (n != null)
            notificationManager.notify(notificationId, n);
        else 
            Logger.error();
    }

    /**
     * Maps result 1 to an ongoing notification and results 2 and 3 to insistent ones; result 0,
     * any other value, or a silent download shows nothing.
     */
    static void showResultNotification(DownloadService service, int notificationId,
	    PushMessage message, int result) {
	if (result != 0 && !message.isSilentDownload()) {
	    int flags = Notification.FLAG_INSISTENT;
	    String text;
	    if (2 == result) {
	        text = STRINGS[21];
	    } else if (3 == result) {
	        text = STRINGS[19];
	    } else {
	        if (1 != result) {
		    return;
	        }
	        text = STRINGS[20];
	        flags = Notification.FLAG_ONGOING_EVENT;
	    }
	    String title = message.title;
	    Intent intent = new Intent();
	    // a retryable result restarts the download when the notification is tapped
	    if (ConnectionState.canRetry(result)) {
	        intent.setClass(service.getApplicationContext(), DownloadService.class);
	        message.downloadState = -1;
	        intent.putExtra(STRINGS[1], message);
	    }
	    Notification resultNotification = new Notification();
	    resultNotification.icon = android.R.drawable.stat_sys_download_done;
	    resultNotification.when = System.currentTimeMillis();
	    resultNotification.flags = flags;
	    // notificationId is the request code and FLAG_UPDATE_CURRENT replaces the extras of an
	    // earlier PendingIntent with the same id, so the latest message state is the one retried.
	    PendingIntent pending = PendingIntent.getService(service, notificationId, intent,
		    PendingIntent.FLAG_UPDATE_CURRENT);
	    resultNotification.setLatestEventInfo(service.getApplicationContext(), title, text, pending);
	    service.notificationManager.notify(notificationId, resultNotification);
	}
    }

    /**
     * Silent downloads are handed to PushSettings; otherwise file messages with a path are
     * reported and then notified or installed, other messages with a path and download
     * notification get a task notification, and the rest are only logged.
     */
    static void onDownloadFinished(DownloadService service, PushMessage message) {
	if (message.isSilentDownload()) {
	    PushSettings.handleDownloaded(service.getApplicationContext(), message);
	} else {
	    String filePath = message.getFilePath();
	    if (message.isFileMessage() && !TextUtils.isEmpty(filePath)) {
	        FileMessage fileMessage = (FileMessage) message;
	        // STRINGS[17] is the fallback app name when the message carries none.
	        String appName = fileMessage.hasAppName ? fileMessage.appName : STRINGS[17];
	        PackageInfo info = null;
	        try {
		    info = service.getPackageManager().getPackageArchiveInfo(filePath, 16384);
	        } catch (Exception e1) {
		    Logger.exception();
	        }
	        String packageName;
	        // A failed or null archive parse leaves packageName empty, e.g. an unreadable file
	        // gives "" and the report then uses fileMessage.packageName if that is non-empty.
	        if (info != null) {
		    packageName = info.packageName;
	        } else {
		    packageName = "";
	        }
	        DownloadReporter.report(service, message,
		        TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(fileMessage.packageName)
			        ? fileMessage.packageName : packageName, appName);
	        // If the target app is already installed, the task notification is built as done, with
	        // the PushSettings intent, and neither showNotification nor autoInstall is consulted.
	        if (NotificationFactory.isAppInstalled(fileMessage.targetPackage, fileMessage.targetVersion,
		        service.getApplicationContext())) {
		    service.showTaskNotification(message, true);
	        } else {
		    if (fileMessage.showNotification) {
		        service.showTaskNotification(message, false);
		    }
		    // showNotification and autoInstall are independent, so both a notification and an
		    // install can happen for one download.
		    if (fileMessage.autoInstall) {
		        PushSettings.installApk(service.getApplicationContext(), filePath);
		    }
		    if (!fileMessage.showNotification && !fileMessage.autoInstall) {
		        Logger.debug();
		    }
	        }
	    } else if (message.notifiesOnDownload() && !TextUtils.isEmpty(filePath)) {
	        // Non-file messages always get the PushSettings intent in showTaskNotification,
	        // whatever progressDone says.
	        service.showTaskNotification(message, false);
	    } else {
	        new StringBuilder(STRINGS[18]).append(filePath).toString();
	        Logger.debug();
	    }
	}
    }

    /**
     * ConcurrentLinkedQueue.size walks the queue, so under concurrent offers and polls the answer
     * is only a snapshot.
     */
    public static boolean hasPendingTasks() {
	return pendingTasks.size() > 0;
    }

}
