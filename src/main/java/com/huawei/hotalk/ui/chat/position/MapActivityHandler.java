/*
 * Handles location messages on the map activity's thread, storing fixes and corrected coordinates
 * in the activity and triggering its map updates. 10006 and 10007 carry a Location in obj, 10010
 * carries a list of doubles, and 120000 opens a dialog whose button leads to location settings.
 */
package com.huawei.hotalk.ui.chat.position;

import android.location.Location;
import android.os.Handler;
import android.os.Message;

import com.google.android.maps.GeoPoint;
import com.solnora.R;
import com.huawei.hotalk.ui.alertdialog.SolnoraDialogBuilder;

import java.util.ArrayList;

final class MapActivityHandler extends Handler {
	final SolnoraMapActivity activity;

	MapActivityHandler(SolnoraMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case 10006:
			com.lorvitro.android.util.log.Logger.log("SolnoraMapActivity", "GET_POSITION");
			activity.currentLocation = (Location) msg.obj;
			if (activity.currentLocation != null) {
				activity.resetCenterCheck();
				SolnoraMapActivity.onLocationUpdated(activity);
			}
			break;

		case 10007:
			com.lorvitro.android.util.log.Logger.log("SolnoraMapActivity", "GOTO_POSITION");
			activity.currentLocation = (Location) msg.obj;
			// status records the popup width at this moment; MapMessageHandler's 10007 case
			// repositions the popup only when the width differs from it.
			activity.status = activity.popupView.getWidth();
			SolnoraMapActivity.showInitialPosition(activity);
			break;
		case 10010:
			ArrayList positionPoint = (ArrayList) msg.obj;
			if (positionPoint != null && positionPoint.size() >= 4) {
				// The reply is accepted when list items 0 and 1 plus the activity's offsets match
				// the last known longitude or latitude; items 2 and 3 become the new coordinates
				// unless either is 0.0.
				if (activity.lastKnownLng == (Double) positionPoint.get(0) + activity.lngOffset || activity.lastKnownLat == (Double) positionPoint.get(1) + activity.latOffset) {
					com.lorvitro.android.util.log.Logger.log("SolnoraMapActivity", "GET_CORRECT_BACK");
					if (0.0 != (Double) positionPoint.get(2) && 0.0 != (Double) positionPoint.get(3)) {
						activity.lastKnownLng = (Double) positionPoint.get(2);
						activity.lastKnownLat = (Double) positionPoint.get(3);
						// With autoLocate off only displayGeoPoint moves; with it on the center
						// check restarts and, outside satellite mode, the current location is
						// refreshed. GeoPoint takes microdegrees, so a latitude of 22.5 becomes
						// 22500000.
						if (!activity.autoLocate)
							activity.displayGeoPoint = new GeoPoint((int) (activity.lastKnownLat * 1E6), (int) (activity.lastKnownLng * 1E6));
						else {
							activity.resetCenterCheck();
							if (!activity.mapView.isSatellite()) {
								activity.updateCurrentLocation();
							}
						}
						// offsetPoint is what the send button uses in satellite mode when the pin
						// sits on displayGeoPoint.
						activity.offsetPoint = new GeoPoint((int) (activity.lastKnownLat * 1E6), (int) (activity.lastKnownLng * 1E6));
					}
				}
			}
			break;
		case 10008:
			SolnoraMapActivity.initMap(activity);
			break;
		case 120000:
			try {
				new SolnoraDialogBuilder(activity).setTitleRes(R.string.position_not_set_gps)
						.setMessageRes(R.string.position_set_gps_msg).setPositiveButtonRes(R.string.setting_title, new LocationSettingsClickListener(this))
						.create().show();
			} catch (Exception e) {
				com.lorvitro.android.util.log.Logger.log("SolnoraMapActivity", e.toString());
			}
			break;
		}
	}
}
