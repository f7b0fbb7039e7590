/*
 * Fires on the timer's thread and posts code 10000 to the activity handler, which cancels the task
 * and clears pending.
 */
package com.huawei.hotalk.ui.homepage.chatlog;

import java.util.TimerTask;

final class PendingTimeoutTask extends TimerTask {
	private ChatLogsDeleteHandler handler;

	PendingTimeoutTask(ChatLogsDeleteHandler deleteHandler) {
		super();
		this.handler = deleteHandler;
	}

	public final void run() {
		this.handler.activity.handler.sendEmptyMessage(10000);
	}
}
