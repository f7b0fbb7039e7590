/*
 * Builds a PositionCorrector from the activity's current longitude and latitude, passed in that
 * order, together with apiKey and initHandler, then starts the correction; currentLocation must be
 * non-null when this runs.
 */
package com.huawei.hotalk.ui.chat.position.autonavimap;

import com.huawei.hotalk.ui.chat.position.correction.PositionCorrector;

/**
 * Runnable to request the correct location from PositionCorrector instance
 * */
final class LocationRequestRunnable implements Runnable {
	private AutoNaviMapActivity activity;
	
	LocationRequestRunnable(AutoNaviMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		PositionCorrector process = new PositionCorrector(activity.currentLocation.getLongitude(), activity.currentLocation.getLatitude(), activity.apiKey, activity.initHandler);
		process.correctPosition();
	}
}
