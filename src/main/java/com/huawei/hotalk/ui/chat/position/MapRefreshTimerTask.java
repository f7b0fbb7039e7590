package com.huawei.hotalk.ui.chat.position;

import java.util.TimerTask;

final class MapRefreshTimerTask extends TimerTask {
	private SolnoraMapActivity activity;

	MapRefreshTimerTask(SolnoraMapActivity activity) {
		this.activity = activity;
	}

	/**
	 * Runs on the Timer's thread, not the UI thread; it only forwards to enableToast.
	 */
	@Override
	public final void run() {
		SolnoraMapActivity.enableToast(activity);
	}
}
