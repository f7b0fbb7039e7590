package com.huawei.hotalk.ui.chat.position;

final class LocationPollRunnable implements Runnable {
	private SolnoraMapActivity activity;

	LocationPollRunnable(SolnoraMapActivity activity) {
		this.activity = activity;
	}

	/**
	 * Re-posts itself every 100 ms until locatedPoint is centered, then sends 11009; it stops
	 * re-posting once checkCount reaches 150.
	 */
	@Override
	public final void run() {
		try {
			if (activity.checkMapCentered(activity.locatedPoint)) {
				activity.mainHandler.sendEmptyMessage(11009);
			} else if (activity.checkCount < 150) {
				activity.mainHandler.postDelayed(this, 100);
			}
			activity.checkCount++;
		} catch (Exception e) {
			com.lorvitro.android.util.log.Logger.log("SolnoraMapActivity", e.toString());
			// Setting the count to its limit stops any further re-posting.
			activity.checkCount = 150;
			activity.mainHandler.removeCallbacks(activity.centerCheckTask);
		}
	}

}
