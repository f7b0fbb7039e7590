package com.huawei.hotalk.ui.message;

/**
 * Posted after a greeting text is put into the body: focuses the body and opens the keyboard.
 */
final class DelayedFocusRunnable implements Runnable {
	private NewMessageHandler holder;

	DelayedFocusRunnable(NewMessageHandler newMessageHandler) {
		holder = newMessageHandler;
	}

	@Override
	public final void run() {
		holder.activity.toggleInputMode(true, false);
	}
}
