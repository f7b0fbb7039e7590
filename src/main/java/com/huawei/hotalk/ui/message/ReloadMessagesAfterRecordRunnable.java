/*
 * Runnable that calls toggleInputMode(true, false) on the activity each time it runs, with no
 * other effect.
 */
package com.huawei.hotalk.ui.message;

final class ReloadMessagesAfterRecordRunnable implements Runnable {
	private NewMessageActivity activity;

	ReloadMessagesAfterRecordRunnable(NewMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.toggleInputMode(true, false);
	}
}
