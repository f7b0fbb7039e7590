/*
 * Timer callback that posts code 10000 to the activity's handler when the scheduled refresh delay
 * ends.
 */
package com.huawei.hotalk.ui.homepage.chatlog;

import java.util.TimerTask;

final class RefreshTimerTask extends TimerTask {

	private ChatLogsHandler handler;

	RefreshTimerTask(ChatLogsHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void run() {
		handler.activity.handler.sendEmptyMessage(10000);
	}
}
