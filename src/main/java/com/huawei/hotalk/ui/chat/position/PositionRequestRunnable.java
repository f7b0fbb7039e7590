/*
 * Starts a PositionCorrector for the activity's current location, longitude first, with
 * autoNaviKey and initHandler; currentLocation must be set beforehand.
 */
package com.huawei.hotalk.ui.chat.position;

import com.huawei.hotalk.ui.chat.position.correction.PositionCorrector;

final class PositionRequestRunnable implements Runnable {
	private SolnoraMapActivity activity;

	PositionRequestRunnable(SolnoraMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		PositionCorrector correctThread = new PositionCorrector(activity.currentLocation.getLongitude(), activity.currentLocation.getLatitude(),
				activity.autoNaviKey, activity.initHandler);
		correctThread.correctPosition();
	}
}
