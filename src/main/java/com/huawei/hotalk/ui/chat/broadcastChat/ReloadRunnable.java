/*
 * Wraps a single call, reloadMessages(true, false) on the given activity, so it can run later.
 */
package com.huawei.hotalk.ui.chat.broadcastChat;

final class ReloadRunnable implements Runnable {

	ReloadRunnable(BroadcastChatActivity activity) {
		super();
		this.activity = activity;
	}

	public final void run() {
		activity.reloadMessages(true, false);
	}

	private BroadcastChatActivity activity;

}
