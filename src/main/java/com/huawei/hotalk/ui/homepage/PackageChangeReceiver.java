/*
 * Logs the data string of package-added and package-replaced broadcasts. On a package-added
 * broadcast it also unregisters the launcher's packageReceiver, so later additions are no longer
 * delivered to it.
 */
package com.huawei.hotalk.ui.homepage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

final class PackageChangeReceiver extends BroadcastReceiver {
	private Launcher launcher;

	PackageChangeReceiver(Launcher launcher) {
		this.launcher = launcher;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Comparing through getAction() requires the intent to carry an action.
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
			Log.e("hds", "   " + intent.getDataString());
			launcher.unregisterReceiver(launcher.packageReceiver);
		} else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
			Log.e("hds1", "   " + intent.getDataString());

		}
	}
}
