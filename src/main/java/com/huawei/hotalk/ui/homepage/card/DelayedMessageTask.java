/*
 * Timer task that posts empty message 1002 to the activity's handler, moving work from the timer
 * thread to the handler's thread.
 */
package com.huawei.hotalk.ui.homepage.card;

import java.util.TimerTask;

final class DelayedMessageTask extends TimerTask {

	private ContactCardActivity activity;

	DelayedMessageTask(ContactCardActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.handler.sendEmptyMessage(1002);
	}
}
