/*
 * Broadcast receiver that keeps device tokens in step with app installs and removals. An added
 * package that DeviceTokenManager reports as available gets a token request on a new thread. A
 * removed package with a stored token gets a cleanup task on a new thread, unless the removal is
 * part of a replace. Nothing happens while the service has no token registry.
 */
package com.solnora.push.pushagent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

final class PackageReceiver extends BroadcastReceiver {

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
	PackageReceiver(SafePushChannelService service) {
		this.service = service;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		try {
			String action = intent.getAction();
			Log.i("SafePushChannelService", "broadcast action: " + action);
			if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
				String packageName = intent.getData().getSchemeSpecificPart();
				Log.d("SafePushChannelService", "Install a new app, package name = " + packageName);
				if(this.service.tokenRegistry == null)
					return;
				
				if (DeviceTokenManager.isAppAvailable(context, packageName)) {
					new Thread(new TokenRequestTask(this.service, this.service.tokenRegistry, packageName)).start();
					
				}
			} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
				String packageName = intent.getData().getSchemeSpecificPart();
				Log.d("SafePushChannelService", "Uninstall an app, package name = " + packageName);

				if(this.service.tokenRegistry == null)
					return;
				// EXTRA_REPLACING is true when the package is being removed as part of an update,
				// so its token is kept.
				if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false))
					return;
				if (this.service.tokenRegistry.tokenStore.hasToken(packageName)) {
					new Thread(new UninstallCleanupTask(this.service, this.service.tokenRegistry, packageName)).start();
				}
			}
		} catch (RuntimeException e) {
			// A runtime failure, such as an intent with no data URI making getData return null, is
			// logged so the receiver does not throw.
			Log.i("SafePushChannelService", "mPackageReceiver,RuntimeException=" + e);
		}
	}
}
