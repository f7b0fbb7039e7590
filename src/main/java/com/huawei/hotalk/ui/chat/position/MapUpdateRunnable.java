package com.huawei.hotalk.ui.chat.position;

final class MapUpdateRunnable implements Runnable {
	private SolnoraMapActivity activity;

	MapUpdateRunnable(SolnoraMapActivity activity) {
		this.activity = activity;
	}

	/**
	 * Does no work itself; it only forwards to the activity's lookupAddress.
	 */
	@Override
	public final void run() {
		SolnoraMapActivity.lookupAddress(activity);
	}
}
