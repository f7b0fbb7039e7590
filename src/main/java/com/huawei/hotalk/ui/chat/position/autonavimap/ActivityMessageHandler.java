/*
 * Dispatches the map activity's messages by their what code, updating the activity's location and
 * GPS fields and calling its static helpers. A received Location is stored on the activity, and
 * only a non-null one recenters and refreshes the map. A list of doubles from the position
 * correction step replaces the GPS coordinates only when it answers the coordinates last sent.
 * Another code shows a dialog whose button opens the system location settings through
 * LocationSettingsClickListener.
 */
package com.huawei.hotalk.ui.chat.position.autonavimap;

import android.location.Location;
import android.os.Handler;
import android.os.Message;

import com.lorvitro.android.util.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.ui.alertdialog.SolnoraDialogBuilder;
import com.sydedex.mapapi.GeoPoint;

import java.util.ArrayList;

/**
 * Base handler for services provided by the AutonaviMapActivity 
 * */
final class ActivityMessageHandler extends Handler {
	/**
	 * Package-visible so LocationSettingsClickListener can start the settings screen from this
	 * activity.
	 */
	final AutoNaviMapActivity activity;

	ActivityMessageHandler(AutoNaviMapActivity autoNaviMapActivity) {
		activity = autoNaviMapActivity;
	}

	public final void handleMessage(Message message) {
		super.handleMessage(message);
		switch (message.what) {
			case 10006:
				Logger.log("AutoNaviMapActivity", "GET_POSITION");
				// The location is stored even when it is null; only a non-null value triggers the
				// recenter and update below.
				activity.currentLocation = (Location)message.obj;
				if (activity.currentLocation != null) {
					activity.resetCenterState();
					AutoNaviMapActivity.handleLocationUpdate(activity);
				}
				break;
			case 10007:
				Logger.log("AutoNaviMapActivity", "GOTO_POSITION");
				activity.currentLocation = (Location)message.obj;
				// Code 11008 is queued before the branch runs.
				activity.initHandler.sendEmptyMessage(11008);
				// If a position was already received, the pin point becomes the last known point
				// and the map centers on initialPoint; otherwise the current position is shown.
				if (activity.hasReceivedPosition) {
					activity.locPoint = activity.lastKnownPoint;
					AutoNaviMapActivity.centerOnPoint(activity, activity.initialPoint);
				} else {
					AutoNaviMapActivity.showCurrentPosition(activity);
				}
				break;
			case 10008:
				AutoNaviMapActivity.initMap(activity);
				break;
			case 10010:
				@SuppressWarnings("unchecked")
                ArrayList<Double> correctedPosition = (ArrayList<Double>)message.obj;
				// Needs at least four entries, and entry 0 plus lngOffset must equal gpsLongitude
				// or entry 1 plus latOffset must equal gpsLatitude, compared exactly. For example,
				// gpsLongitude 116.5 with lngOffset 0.5 matches an entry 0 of 116.0.
				if (correctedPosition != null && correctedPosition.size() >= 4
				        && (activity.gpsLongitude == correctedPosition.get(0) + activity.lngOffset || activity.gpsLatitude == correctedPosition.get(1)
				                + activity.latOffset)) {
					Logger.log("AutoNaviMapActivity", "GET_CORRECT_BACK");
					// Entries 2 and 3 hold the new longitude and latitude; a zero in either leaves
					// the GPS fields unchanged.
					if (0 != correctedPosition.get(2) && 0 != correctedPosition.get(3)) {
						activity.gpsLongitude = correctedPosition.get(2);
						activity.gpsLatitude = correctedPosition.get(3);
						if (!activity.autoLocate) {
							// GeoPoint takes microdegrees in latitude, longitude order, so
							// latitude 39.9 becomes 39900000; the int cast truncates.
							activity.gpsPoint = new GeoPoint((int)(activity.gpsLatitude * 1E6), (int)(activity.gpsLongitude * 1E6), (byte)0);
						} else {
							activity.resetCenterState();
							activity.updateLocation();
						}
					}
				}
				break;
			case 11008:
				// Caches the popup width; MapMessageHandler's code 10007 repositions the popup
				// only when the current width differs from this value.
				activity.pendingCount = activity.popupView.getWidth();
				Logger.log("AutoNaviMapActivity", "popViewWidth=" + activity.pendingCount);
				break;
			case 120000:
				try {
					// Any exception from building or showing the dialog is logged and swallowed.
					new SolnoraDialogBuilder(activity).setTitleRes(R.string.position_not_set_gps).setMessageRes(R.string.position_set_gps_msg)
					        .setPositiveButtonRes(R.string.setting_title, new LocationSettingsClickListener(this)).create().show();
				} catch (Exception e) {
					Logger.log("AutoNaviMapActivity", e.toString());
				}
				break;
			default:
				break;
		}
	}
}
