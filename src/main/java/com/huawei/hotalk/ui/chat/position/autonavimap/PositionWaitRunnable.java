package com.huawei.hotalk.ui.chat.position.autonavimap;

import com.lorvitro.android.util.log.Logger;

/**
 * Polls the activity every 100 ms, up to 150 attempts, and posts a message once the check on the location point succeeds
 * */
final class PositionWaitRunnable implements Runnable {
	private AutoNaviMapActivity activity;

	PositionWaitRunnable(AutoNaviMapActivity autoNaviMapActivity) {
		activity = autoNaviMapActivity;
	}

	public final void run() {
		try {
			// Polls every 100 ms and stops on success or after 150 misses, about 15 s.
			if (activity.waitForCenter(activity.locPoint)) {
				activity.mainHandler.sendEmptyMessage(11009);
			} else if (activity.moveAttempts < 150) {
				activity.mainHandler.postDelayed(this, 100);
			}
			// Counts even on success; nothing here resets moveAttempts for the next poll.
			activity.moveAttempts++;
		} catch (Exception e) {
			Logger.log("AutoNaviMapActivity", e.toString());
			activity.moveAttempts = 150; //Set this so that loop stops
			activity.mainHandler.removeCallbacks(activity.centerChecker);
		}
	}

}
