/*
 * Runnable that calls toggleInputMode(true, false), reaching the activity through the handler's
 * activity field.
 */
package com.huawei.hotalk.ui.message;

final class ReloadMessagesAfterScrollRunnable implements Runnable {
	private NewMessageHandler holder;

	ReloadMessagesAfterScrollRunnable(NewMessageHandler newMessageHandler) {
		holder = newMessageHandler;
	}

	@Override
	public final void run() {
		holder.activity.toggleInputMode(true, false);
	}
}
