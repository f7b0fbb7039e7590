package com.huawei.hotalk.ui.chat.position.autonavimap;

/**
 * Runnable that triggers a position refresh on the activity
 * */
final class MapRefreshRunnable implements Runnable {

	private AutoNaviMapActivity activity;
	
	MapRefreshRunnable(AutoNaviMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Performs the refresh wherever this runnable is posted, such as a handler's queue.
		AutoNaviMapActivity.loadAddress(activity);
	}
}
