/*
 * Background task that runs the service's first-connect routine for its context under a shared
 * lock, and logs any exception instead of letting it escape the thread.
 */
package com.solnora.push.pushagent;

import android.content.Context;
import android.util.Log;

final class FirstConnectRunnable implements Runnable {
	
	private SafePushChannelService service;

	private Context context;
	
	/**
	 * Constructor.
	 */
	FirstConnectRunnable(SafePushChannelService service, Context context) {
		this.service = service;
		this.context = context;
	}

	public final void run() {
		try {
			// A string literal is interned, so every block that locks this same literal shares one
			// monitor, and first-connect runs one call at a time.
			synchronized("one") {
				SafePushChannelService.firstConnectOnCreate(this.service, this.context);
				Log.d("SafePushChannelService", "FirstConnect2ServerRunnable run");
			}
		} catch (Exception e) {
			Log.i("SafePushChannelService", "FirstConnect2ServerRunnable Exception: " + e.toString());
		}
	}
}
