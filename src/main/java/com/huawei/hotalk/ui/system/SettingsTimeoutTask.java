/*
 * Timer task that posts code 7 to the activity's mainHandler; SettingsMessageHandler reports code
 * 7 as a settings timeout.
 */
package com.huawei.hotalk.ui.system;

import java.util.TimerTask;

final class SettingsTimeoutTask extends TimerTask {
	private SettingsActivity activity;

	SettingsTimeoutTask(final SettingsActivity owner) {
		super();
		this.activity = owner;
	}

	@Override
	public final void run() {
		activity.mainHandler.sendEmptyMessage(7);
	}
}
