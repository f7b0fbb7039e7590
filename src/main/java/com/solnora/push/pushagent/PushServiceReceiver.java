/*
 * Broadcast receiver that dispatches the push service's alarm, registration and clock-change
 * broadcasts. If a separate push client package is installed, it stops the service instead of
 * handling the action. Otherwise heartbeat alarms trigger a due heartbeat, the timeout alarm
 * resends pending messages, and the connect, reconnect and requery alarms post numbered messages
 * to the service's work handler. Register requests are answered with a stored token or start a
 * token request, and time or timezone changes cancel alarms and send a fresh heartbeat.
 */
package com.solnora.push.pushagent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;


final class PushServiceReceiver extends BroadcastReceiver {

	/**
	 * Reference to parent
	 */
	private SafePushChannelService service;

	/**
	 * Constructor
	 * 
	 * @param service
	 *            Intent service
	 */
	PushServiceReceiver(SafePushChannelService service) {
		this.service = service;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		try {
			// This check runs on every broadcast, so once that package is present this receiver
			// only stops the service.
			if (com.huawei.hotalk.push.PushUtils.isPackageInstalled(context,
					"com.huawei.android.pushagent")) {
				// if push client is exist, stop this service.
				Intent i = new Intent();
				i.setClass(this.service.context, SafePushChannelService.class);
				context.stopService(i);
			} else {
				String action = intent.getAction();
				Log.i("SafePushChannelService", "broadcast action: " + action);

				if ("com.huawei.intent.action.GOOGLE_HEARTBEAT"
						.equals(action)
						|| "com.huawei.intent.action.NETWORKPACKAGE_HEARTBEAT"
								.equals(action)
						|| "com.huawei.ALARM_ACTION".equals(action)) {
					// send a heart beat
					this.service.sendHeartBeatIfDue();
				} else if ("com.huawei.intent.action.ALARM_TIMEOUT"
						.equals(action)) {
					Log.i("SafePushChannelService",	"send message and response time out.");
					this.service.sendPendingMessage();
				} else if ("com.huawei.intent.action.ALARM_TRS_REQUERY"
						.equals(action)) {
					// Work handler codes posted here: 9 for the TRS requery alarm, 7 for first
					// connect, 4 for reconnect and 8 for TRS reconnect.
					this.service.workHandler
							.sendEmptyMessage(9);
				} else if ("com.huawei.intent.action.ALARM_FIRSTCONNECT "
						.equals(action)) {
					this.service.workHandler
							.sendEmptyMessage(7);
					Log.i("SafePushChannelService", "send message to connect to push server.");
				} else if ("com.huawei.intent.action.ALARM_RECONNECT"
						.equals(action)) {
					this.service.workHandler
							.sendEmptyMessage(4);
					Log.i("SafePushChannelService", "send message to reconnect to push server.");
				} else if ("com.huawei.intent.action.ALARM_TRS_RECONNECT"
						.equals(action)) {
					this.service.workHandler
							.sendEmptyMessage(8);
					Log.i("SafePushChannelService", "send message to reconnect to TRS server.");
				} else if ("com.huawei.android.push.intent.REGISTER"
						.equals(action)) {
					
					// A new store is created for the first lookup; the fallback below reads the
					// registry's own tokenStore instead.
					DeviceTokenStore mDeviceTokenStore = new DeviceTokenStore(context);
					
					if (intent.hasExtra("pkg_name")) {
						String packageName = intent
								.getStringExtra("pkg_name");

						Log.i("SafePushChannelService", 
								"there is a push client proactive registe deviceToken,pkgname="
										+ packageName);

						// An empty package name ends handling with no reply to the caller.
						if (TextUtils.isEmpty(packageName))
							return;

						String token = mDeviceTokenStore
								.getToken(packageName);
						// A known token is sent straight back in a registration intent, so no
						// network request is made.
						if (!TextUtils.isEmpty(token)) {
							Log.i("SafePushChannelService", 
									"token exits in local,token = " + token + ",packageName="
											+ packageName);
							SafePushChannelService.sendRegistrationIntent(context, packageName,
									token);
						} else {
							if (this.service.tokenRegistry == null) {
								Log.i("SafePushChannelService", "mDeviceToken is null or can't get package name.");
								return;
							} else {
								DeviceTokenManager tokenRegistry = this.service.tokenRegistry;
								if (!TextUtils.isEmpty(packageName)) {
									// Only when both this lookup and the one above are empty is a
									// new token requested, on a background thread.
									String localToken = tokenRegistry.tokenStore.getToken(packageName);
									if (!TextUtils.isEmpty(localToken)) {
										Log.i("SafePushChannelService",
												"from local token=" + localToken + ",packageName=" + packageName);
										SafePushChannelService.sendRegistrationIntent(tokenRegistry.context,
												packageName, localToken);
									} else {
										new Thread(new TokenRequestTask(tokenRegistry.service, tokenRegistry,
												packageName)).start();
									}
								}
							}
							Log.i("SafePushChannelService", "get device token for "+packageName);
						}
					}
				} else if ("com.huawei.android.push.intent.UNREGISTER"
						.equals(action)) {

					// UNREGISTER is accepted but only logged.
					Log.i("SafePushChannelService", "not implement.");

				} else if ("android.intent.action.TIME_SET".equals(action) || "android.intent.action.TIMEZONE_CHANGED".equals(action)) {
					SafePushChannelService.timeChanged = true;
					// Alarms set against the old clock are cancelled before anything else is
					// scheduled.
					this.service.cancelAlarms();
					Log.i("SafePushChannelService", "terminal time change.");
					// The immediate heartbeat is sent only when a server IP, a nonzero port and a
					// heartbeat object all exist.
					if (this.service.serverIp != null && this.service.serverPort != 0 && this.service.heartBeat != null) {
						new Thread(new SendHeartBeatRunnable(this.service, this.service.heartBeat, null)).start();
					}
				}
			}
		} catch (RuntimeException e) {
			// A runtime failure is logged and dropped, so one bad broadcast does not make the
			// receiver throw.
			Log.i("SafePushChannelService", "mPushServiceReceiver,RuntimeException=" + e);
		}
	}
	
}
