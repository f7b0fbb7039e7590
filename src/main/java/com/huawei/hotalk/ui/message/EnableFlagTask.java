/*
 * Timer task that, when it fires, sets the activity's showTooShortHint flag to true, from the
 * timer's own thread.
 */
package com.huawei.hotalk.ui.message;

import java.util.TimerTask;

final class EnableFlagTask extends TimerTask {
	private NewMessageActivity activity;

	EnableFlagTask(NewMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.showTooShortHint = true;
	}
}
