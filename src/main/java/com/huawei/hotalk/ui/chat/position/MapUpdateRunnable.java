package com.huawei.hotalk.ui.chat.position;

final class MapUpdateRunnable implements Runnable {
	private SolnoraMapActivity activity;

	MapUpdateRunnable(SolnoraMapActivity activity) {
		this.activity = activity;
	}

	/**
	 * Does no work itself; it only forwards to access$1000 on the activity.
	 */
	@Override
	public final void run() {
		SolnoraMapActivity.access$1000(activity);
	}
}
