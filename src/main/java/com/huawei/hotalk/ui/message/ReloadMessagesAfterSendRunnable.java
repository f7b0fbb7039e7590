/*
 * Runnable that, when run, calls toggleInputMode(true, false) on the activity captured at
 * construction.
 */
package com.huawei.hotalk.ui.message;

final class ReloadMessagesAfterSendRunnable implements Runnable {
	private NewMessageActivity activity;

	ReloadMessagesAfterSendRunnable(NewMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.toggleInputMode(true, false);
	}
}
