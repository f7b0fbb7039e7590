/*
 * Content observer that starts a new SmsChangeThread on each change, so the reload work runs off
 * the observer's handler thread.
 */
package com.huawei.hotalk.server.service;

import android.database.ContentObserver;
import android.os.Handler;

final class SmsObserver extends ContentObserver {

	final SolnoraService service;

	public SmsObserver(SolnoraService solnoraService, Handler handler) {
		super(handler);
		this.service = solnoraService;
	}

	@Override
	public final void onChange(boolean selfChange) {
		super.onChange(selfChange);
		new SmsChangeThread(this).start();
	}
}
