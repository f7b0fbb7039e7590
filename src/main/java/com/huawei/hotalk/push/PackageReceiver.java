/*
 * Reacts to package install and removal broadcasts so a push channel service stays running. When
 * the external push agent package is installed, the bundled SafePushChannelService is stopped and,
 * after two seconds, ensurePushService starts whichever service now applies. When that agent is
 * removed, its saved device token is discarded before the push service is ensured again. Removing
 * any other package just ensures the service, and installing one does nothing.
 */
package com.huawei.hotalk.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.solnora.push.pushagent.SafePushChannelService;
import com.huawei.hotalk.util.SolnoRaPrefs;

public class PackageReceiver extends BroadcastReceiver {

	private Context appContext = null;

	@Override
	public void onReceive(Context context, Intent mIntent) {
		SolnoRaPrefs.setContext(context);
		appContext = context.getApplicationContext();
		String action = mIntent.getAction();
		if ("android.intent.action.PACKAGE_ADDED".equals(action)) {
			if (!"package:com.huawei.android.pushagent".equals(mIntent.getDataString())) {
				return;
			}
			Intent i = new Intent();
			i.setClass(appContext, SafePushChannelService.class);
			appContext.stopService(i);

			// The pause gives the stopped service time to exit before ensurePushService looks at
			// the running services.
			try {
				Thread.sleep(2000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			PushUtils.ensurePushService(appContext);
		} else if ("android.intent.action.PACKAGE_REMOVED".equals(action)) {
			if (!"package:com.huawei.android.pushagent".equals(mIntent.getDataString())) {
				PushUtils.ensurePushService(appContext);
				return;
			}
			// Once this token is gone, PushMessagesReceiver rejects every message until a new
			// token is stored.
			SharedPreferences p = appContext.getSharedPreferences("SolnoRa_Properties_con", Context.MODE_PRIVATE);
			p.edit().remove("device_token").commit();

			PushUtils.ensurePushService(appContext);
		}
	}
}
