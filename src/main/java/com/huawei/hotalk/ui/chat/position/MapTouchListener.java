/*
 * Watches map touches without consuming them: a press hides the popup, and a release after a zoom
 * change rescales accuracyScale by a power of two, stores the new level and redraws the map.
 */
package com.huawei.hotalk.ui.chat.position;

import android.view.MotionEvent;
import android.view.View;

final class MapTouchListener implements View.OnTouchListener {
	private SolnoraMapActivity activity;

	MapTouchListener(SolnoraMapActivity activity) {
		this.activity = activity;
	}

	/**
	 * Always returns false so the map view still receives and handles the touch.
	 */
	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		try {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				activity.setPopupVisibility(View.GONE);
				break;

			case MotionEvent.ACTION_UP:
				// Each zoom step doubles or halves accuracyScale; going from level 15 to 17
				// multiplies it by 4.
				if (activity.zoomLevel != activity.mapView.getZoomLevel()) {
					if (activity.zoomLevel < activity.mapView.getZoomLevel()) {
						activity.accuracyScale *= (float) Math.pow(2, activity.mapView.getZoomLevel() - activity.zoomLevel);
					} else {
						activity.accuracyScale /= (float) Math.pow(2, activity.zoomLevel - activity.mapView.getZoomLevel());
					}
					// Storing the level means the next release compares against it, so each zoom
					// change is applied only once.
					activity.zoomLevel = activity.mapView.getZoomLevel();
					activity.mapView.invalidate();
				}
				break;
			}
			// Runs after every touch, whatever the action; an OutOfMemoryError here or above is
			// logged, not thrown.
			System.gc();
		} catch (OutOfMemoryError oom) {
			oom.printStackTrace();
			com.lorvitro.android.util.log.Logger.log("SolnoraMapActivity", oom.toString());
		} catch (Exception e) {
			com.lorvitro.android.util.log.Logger.log("SolnoraMapActivity", e.toString());
		}
		return false;
	}
}
