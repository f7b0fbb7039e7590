package com.huawei.hotalk.ui.chat.position.autonavimap;

import java.util.TimerTask;

/**
 * Timer task that calls back into the map activity
 * */
final class PositionRefreshTask extends TimerTask {
	private AutoNaviMapActivity activity;
	
	PositionRefreshTask(AutoNaviMapActivity autoNaviMapActivity) {
		activity = autoNaviMapActivity;
	}

	/**
	 * Runs on the Timer's background thread, not on the main thread.
	 */
	public final void run() {
		AutoNaviMapActivity.enableToast(activity);
	}
}
