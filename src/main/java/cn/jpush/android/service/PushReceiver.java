/*
 * Handles every broadcast this receiver gets and routes it by action. Depending on the action it
 * keeps the push connection alive, reports message and error status, opens downloaded files,
 * builds notifications and styled toasts, forwards messages to the app's own receiver, or tracks
 * network connectivity. Action names and extra keys all come from the static strings table, so
 * each table index picks a branch. Shared state is read or written through pendingPush,
 * ConnectionState.connected and the static flags on PushService and DownloadService.
 */
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.PushGlobals;
import cn.jpush.android.api.PushApi;
import cn.jpush.android.data.FileMessage;
import cn.jpush.android.data.MessageStore;
import cn.jpush.android.data.NotificationData;
import cn.jpush.android.data.NotificationFactory;
import cn.jpush.android.data.PushMessage;
import cn.jpush.android.util.AppStateUtil;
import cn.jpush.android.util.ContextUtil;
import cn.jpush.android.util.Logger;
import cn.jpush.android.util.PushSettings;
import cn.jpush.android.util.StringUtils;

import java.io.File;

/**
 * In onReceive, exact action matches are tested first, then prefix matches, then one
 * case-insensitive match. The first match wins, so the order of the else-if chain decides where an
 * action that fits several tests ends up.
 */
public class PushReceiver extends BroadcastReceiver {
	
	/**
	 * Lookup table for action names, extra keys and text fragments, filled once by the static
	 * block; reordering its entries changes which branch an action reaches.
	 */
	private final static String strings[];
	/**
	 * Push message held until a CONNECTED network event, when it is passed to
	 * PushApi.dispatchPending; nothing in this class clears it.
	 */
	public static PushMessage pendingPush = null;
	static{
		String encoded[] = { "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "" };
		// Sized 47 to match encoded.length; more encoded entries would throw
		// ArrayIndexOutOfBoundsException.
		String tmpStrings[] = new String[47];
		for (int index = 0; index < encoded.length; index++) {
			char[] tmpChars = encoded[index].toCharArray();
			int size = tmpChars.length;
			int m = 0;
			// XOR with a repeating five-value key
			while (m < size) {
				// Position m picks its key by m % 5, so positions 0, 5 and 10 share one value and
				// position 7 uses the third (40). Applying the same XOR again restores the input.
				tmpChars[m] = ((char)(tmpChars[m] ^ ((m%5 == 0) ? 118 : (m%5 == 1) ? 38 : (m%5 == 2) ? 40 : (m%5 == 3) ? 107 : 30)) );
				m++;
			}
			tmpStrings[index] = new String(tmpChars).intern();
		}
		strings = tmpStrings;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null ){
			return;
		}
		
		String action;
		// A NullPointerException while reading or logging the action ends the call quietly instead
		// of letting the receiver throw.
		try {
			action = intent.getAction();
			new StringBuilder(strings[10]).append(action).toString();
			Logger.debug();
		} catch (NullPointerException e){
			Logger.debug();
			return;
		}
		
		// Nothing is handled until the global push state reports ready for the application
		// context; a null action is also dropped here.
		if(!PushGlobals.isReady(context.getApplicationContext()) || action == null) {
			return ;
		}
		
		// Refreshes cached app and context state, then schedules a push restart after 500 ms, but
		// only if PushService already runs.
		if(action.equals(strings[16])) {
			AppStateUtil.refresh(context);
			ContextUtil.update(context);
			if (!PushService.isRunning()){
				Logger.warn();
				return ; 
			}
			ServiceInterface.restartPushDelayed(context, 500);
		}else if (action.equals(strings[41])){
			// The message id is the data string with a fixed prefix removed; a null data string
			// throws NullPointerException on replace.
			String messageId = intent.getDataString();
			messageId = messageId.replace(strings[17], "");

			String pairs = MessageStore.load(context, messageId);
			// The report is sent before the emptiness check, so it goes out even when no record
			// was stored for the id.
			ServiceInterface.sendReport(context, ErrorCodes.forMessage(messageId));
			if (TextUtils.isEmpty(pairs)) {
				return;
			}

			try {
				String fields[] = pairs.split("");
				if (fields.length > 0) {
					// Field 0 is the notification id and gets status 1002; fields 1 and 2 default
					// to empty when absent.
					String notificationId = fields[0];
					ServiceInterface.reportMessageStatus(notificationId, 1002,
							context);
					String remindmode = "";
					if (fields.length >= 2) {
						remindmode = fields[1];
					}
					String chandleropt = "";
					if (fields.length >= 3) {
						chandleropt = fields[2];
					}

					Logger.verbose();
					// Status 1100 is reported only when the remind mode is not the exempt value
					// and PushSettings.checkMessage returns false.
					if (!remindmode.equals(strings[22]) && !PushSettings.checkMessage(context, messageId, remindmode)) {
						Logger.debug();
						ServiceInterface.reportMessageStatus(notificationId, 1100, context);
					}
					
					// The app is notified with chandleropt when present, otherwise with the
					// notification id.
					PushApi.notifyReceived(context, StringUtils.isEmpty(chandleropt) ? notificationId : chandleropt);
				}
			} catch (Exception e) {
				e.getMessage();
				Logger.verbose();
			}

		}else if(action.equals(strings[13])){
			String code = intent.getDataString();
			// Same prefix stripping as the message branch; the remaining text is mapped to an
			// error report.
			code = code.replace(strings[17], "");
			ServiceInterface.sendReport(context, ErrorCodes.forError(code));
		}else if(action.equals(strings[14])) {
			if(PushService.debugEnabled && PushService.isRunning()) {
				ServiceInterface.restartPush(context);
			}
		}else if(action.equals(strings[31])){
			// Only file messages are handled. Status 1015 is reported, then a viewer activity is
			// started for the file. FLAG_ACTIVITY_NEW_TASK is needed because a receiver context is
			// not an activity.
			PushMessage message = (PushMessage) intent.getSerializableExtra(strings[21]);
			if(message != null && message.isFile()){
				ServiceInterface.reportMessageStatus(message.messageId, 1015, context);
				FileMessage fm = (FileMessage) message;
				Intent messageIntent = new Intent();
				messageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				messageIntent.setAction(strings[32]);
				messageIntent.setDataAndType(Uri.fromFile(new File(fm.filePath)), strings[20]);
				context.startActivity(messageIntent);
			}
		}else if(action.startsWith(strings[34])){
			// Mode 0, which is also the default when the extra is missing, applies the stopped and
			// notifications-allowed checks; any other mode skips them.
			int mode = intent.getIntExtra(strings[12], 0);
			new StringBuilder(strings[33]).append(mode).toString();
			Logger.debug();
			if (mode == 0){
				if (ServiceInterface.isPushStopped(context)){
					Logger.warn();
					return;
				}
				if(!(PushSettings.canShowNotification(context))){
					Logger.warn();
					return;
				}
			}
			
			String notificationMessage = intent.getStringExtra(strings[2]);
			if(StringUtils.isEmpty(notificationMessage)){
				return;
			}

			String publisherLow = intent.getStringExtra(strings[6]);
			
			NotificationData data = NotificationFactory.create(context, notificationMessage,
					intent.getStringExtra(strings[11]), 
					publisherLow, intent.getStringExtra(strings[26]));
			// abortBroadcast runs only when a NotificationData was built, stopping an ordered
			// broadcast from reaching lower-priority receivers; a failed build lets it continue.
			if(data == null){
				Logger.error();
			} else {
				if (data.shouldShow){
					data.showing = true;
					NotificationFactory.show(context, data);
				} 
				abortBroadcast();
			}
		}else if(action.startsWith(strings[38])){
			// A true flag shows a toast right away; false reports the message and forwards it to
			// the app.
			boolean showImmediately = intent.getBooleanExtra(strings[1], false);
			if(showImmediately){
				String alert = intent.getStringExtra(strings[0]);
				int code = intent.getIntExtra(strings[45], -1);
				// Code -1, also the default, shows a plain toast. Codes 1 and 2 swap in other
				// fragments, and any other code keeps the defaults.
				if(code == -1){
					final String text = intent.getStringExtra(strings[46]);
					Toast t = Toast.makeText(context, alert, Toast.LENGTH_LONG);
					View view = t.getView();
					// If the toast view is not a LinearLayout whose first child is a TextView, the
					// toast shows with its original text and size.
					if(view instanceof LinearLayout) {
						LinearLayout ll = (LinearLayout) view;
						View view2 = ll.getChildAt(0);
						if(view2 instanceof TextView) {
							TextView tv = (TextView) view2;
							if(!StringUtils.isEmpty(text)){
								tv.setText(text);
							}
							tv.setTextSize(13);
						}
					}
					t.show();
				}else{
					if(StringUtils.isEmpty(alert)){
						return ;
					}
					String prefixTxt = strings[4];
					String showStatus = strings[7];
					String appName = strings[8];
					String showInfo = strings[37];
					switch (code) {
					case 1:
						showStatus = strings[24];
						appName = strings[8];
						showInfo = strings[9];
						break;
					case 2:
						showStatus = strings[39];
						appName = strings[8];
						showInfo = strings[35];
						break;
					default:
						break;
					}
					// The span offsets below depend on this append order: prefix, alert, status,
					// app name, info, suffix.
					StringBuilder toastStr = new StringBuilder();
					toastStr.append(prefixTxt);
					toastStr.append(alert);
					toastStr.append(showStatus);
					toastStr.append(appName);
					toastStr.append(showInfo);
					toastStr.append(strings[19]);

					SpannableStringBuilder spb = new SpannableStringBuilder(
							toastStr);
					// Example: with prefix length 3, alert 5, status 6 and app name 4, the spans
					// cover 3–8, then 10–14 (status minus its first two chars), then from 18 for
					// the info length. The app name stays uncolored.
					int start = prefixTxt.length();
					int end = start + alert.length();
					// ARGB value with alpha FF, so the text is fully opaque.
					int color = 0xFF3197FF;
					spb.setSpan(new ForegroundColorSpan(color), start, end,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					start = end + 2;
					end = start + showStatus.length() - 2;
					spb.setSpan(new ForegroundColorSpan(color), start, end,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					start = end + appName.length();
					end = start + showInfo.length();
					spb.setSpan(new ForegroundColorSpan(color), start, end,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					Toast t = Toast.makeText(context, alert, Toast.LENGTH_LONG);
					View view = t.getView();
					if(view instanceof LinearLayout){
						LinearLayout ll = (LinearLayout) view;
						View view2=ll.getChildAt(0);
						if(view2 instanceof TextView) {
							TextView tv=(TextView) view2;
							if(null!=spb){
								tv.setText(spb);
							}
							tv.setTextSize(13);
						}
					}
					t.show();
				}
			} else {
				String bundleMessageId = intent.getStringExtra(strings[15]);
				if(!StringUtils.isEmpty(bundleMessageId)) {
					String messageSource = intent.getStringExtra(strings[44]);
					new StringBuilder(strings[42]).append(messageSource).toString();
					Logger.debug();
					// an empty source string suppresses the report
					if(!(messageSource != null && "".equals(messageSource))) {
						ServiceInterface.reportMessageStatus(bundleMessageId, 1000, context);
					}
				}

				// With no registered receiver for the forward action, the miss is logged and
				// handed to PushSettings instead of sending.
				if(!PushSettings.hasReceiver(context, strings[43], true)) {
					Logger.log(strings[36], strings[3]);
					PushSettings.onReceiverMissing(context);
				} else {
					Intent msgIntent = new Intent(strings[43]);
					// All extras are copied. The category comes from an extra, falling back to the
					// package name. The permission is category plus a fixed suffix, so only
					// receivers holding it get the broadcast.
					msgIntent.putExtras(intent.getExtras());
					String category = intent.getStringExtra(strings[30]);
					if(StringUtils.isEmpty(category)) {
						category = context.getPackageName();
					}
					msgIntent.addCategory(category);
					new StringBuilder(strings[29]).append(category).toString();
					Logger.warn();
					context.sendBroadcast(msgIntent, category + strings[18]);
				}
			}
		}else if(action.equalsIgnoreCase(strings[25])){
			NetworkInfo networkInfo = (NetworkInfo) intent
					.getParcelableExtra(strings[28]);
			if (networkInfo != null) {
				new StringBuilder(strings[5]).append(networkInfo.toString()).toString();
				Logger.debug();
				int type = networkInfo.getType();
				// MMS and SUPL network changes are only logged and change no connection state.
				if (ConnectivityManager.TYPE_MOBILE_MMS == type
						|| ConnectivityManager.TYPE_MOBILE_SUPL == type) {
					Logger.debug();
				} else {
					// A true no-connectivity extra marks the network disconnected whatever the
					// reported state.
					if (intent.getBooleanExtra(strings[23], false)) {
						Logger.info();
        				ConnectionState.connected = false;
	        			ServiceInterface.onNetworkDisconnected(context);
					} else {
						NetworkInfo.State state = networkInfo.getState();
						if (NetworkInfo.State.CONNECTED == state) {
							// Order on connect: notify ServiceInterface, set the flag, resume
							// pending downloads, restart push after 3000 ms if networkEnabled,
							// then dispatch pendingPush.
							ServiceInterface.onNetworkConnected(context);
							Logger.info();
	        				ConnectionState.connected = true;
		        			if(DownloadService.hasPendingTasks()) {
								DownloadService.dispatchPending(context);
							}
		        			if(PushService.networkEnabled) {
								ServiceInterface.restartPushDelayed(context, 3000);
							}
		        			if(pendingPush != null) {
		        				PushApi.dispatchPending(context, pendingPush);
		        			}
						} else if (NetworkInfo.State.DISCONNECTED == state) {
							Logger.info();
	        				ConnectionState.connected = false;
		        			ServiceInterface.onNetworkDisconnected(context);
						} else {
							new StringBuilder(strings[40]).append(state).append(strings[27]).toString();
							Logger.info();
						}
					}
				}
			}
		}
	}
}
