/*
 * Timer task that broadcasts a registration request to the external push agent package, naming
 * this app's package; PushUtils schedules it when no device token is known.
 */
package com.huawei.hotalk.push;

import android.content.Context;
import android.content.Intent;

import java.util.TimerTask;

final class RegisterTask extends TimerTask {
	private final Context context;
	
	RegisterTask(Context context) {
		this.context = context;
	}

	@Override
	public final void run() {
		Intent i = new Intent("com.huawei.android.push.intent.REGISTER");
		i.putExtra("pkg_name", context.getPackageName());
		i.setPackage("com.huawei.android.pushagent");
		context.sendBroadcast(i);
	}
}
