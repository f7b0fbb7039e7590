/*
 * Runnable that calls toggleInputMode(true, false) on its activity whenever it is run.
 */
package com.huawei.hotalk.ui.message;

final class ReloadMessagesRunnable implements Runnable {
	private NewMessageActivity activity;

	ReloadMessagesRunnable(NewMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.toggleInputMode(true, false);
	}
}
