/*
 * Runnable that calls toggleInputMode(true, false) on the activity whenever it is run, typically
 * after being posted.
 */
package com.huawei.hotalk.ui.message;

final class ReloadMessagesAfterLayoutRunnable implements Runnable {
	private NewMessageActivity activity;

	ReloadMessagesAfterLayoutRunnable(NewMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.toggleInputMode(true, false);
	}
}
