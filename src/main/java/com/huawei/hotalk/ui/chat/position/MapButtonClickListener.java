/*
 * Routes clicks on the map screen's buttons: returning or cancelling the chosen position as the
 * activity result, toggling satellite view, jumping to the saved or current position, toggling the
 * pin popup, and opening the point in Google Maps. The branches read and write activity fields
 * such as locatedPoint, autoLocate and snapshot that the message handlers also use. saveMyBitmap
 * writes the map snapshot to a file as PNG.
 */
package com.huawei.hotalk.ui.chat.position;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.solnora.R;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

final class MapButtonClickListener implements View.OnClickListener {
	private SolnoraMapActivity activity;

	MapButtonClickListener(SolnoraMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		switch (v.getId()) {
		// With a locatedPoint, returns cancel=false, coordinates and address. Without one, the result
		// carries no extras.
		case R.id.send_button:
			Intent iReturn = new Intent();
			try {
				if (activity.locatedPoint != null) {
					// A snapshot is taken here only when none exists yet and the pin point is
					// centered; the popup is hidden first so it stays out of the image.
					if (activity.snapshot == null) {
						if (activity.isPointCentered(activity.locatedPoint)) {
							activity.setPopupVisibility(View.GONE);
							activity.saveMapSnapshot();
						}
					}
					if (activity.snapshot != null) {
						saveMyBitmap(activity.snapshot, activity.snapshotPath);
					}
					double latitude = activity.locatedPoint.getLatitudeE6() / 1E6;
					double longitude = activity.locatedPoint.getLongitudeE6() / 1E6;
					// In satellite mode the returned coordinates are shifted: if the pin is on
					// displayGeoPoint the corrected offsetPoint is used, otherwise latOffset and
					// lngOffset are added. For example, a locatedPoint latitude of 22500000 gives
					// 22.5 before any offset.
					if (activity.mapView.isSatellite()) {
						if (activity.displayGeoPoint != null && activity.locatedPoint.getLatitudeE6() == activity.displayGeoPoint.getLatitudeE6()
								&& activity.locatedPoint.getLongitudeE6() == activity.displayGeoPoint.getLongitudeE6()) {
							latitude = activity.offsetPoint.getLatitudeE6() / 1E6;
							longitude = activity.offsetPoint.getLongitudeE6() / 1E6;
						} else {
							latitude += activity.latOffset;
							longitude += activity.lngOffset;
						}
					}
					iReturn.putExtra("cancel", false);
					iReturn.putExtra("latitude", latitude);
					iReturn.putExtra("longitude", longitude);
					com.lorvitro.android.util.log.Logger.log("SolnoraMapActivity", "positionNameTxt.getText()=" + activity.bubbleText.getText());
					String positionNameStr = activity.bubbleText.getText().toString();
					iReturn.putExtra("locationAddress", positionNameStr);
				}

				activity.setResult(Activity.RESULT_OK, iReturn);
				activity.finish();
			} catch (Exception e) {
				activity.showToast(activity.getResources().getString(R.string.geting_location));
			}
			break;

		// Cancel still reports RESULT_OK; callers tell it apart by the cancel extra being true.
		case R.id.cancel_button:
			Intent intent = new Intent();
			intent.putExtra("cancel", true);
			activity.setResult(Activity.RESULT_OK, intent);
			activity.finish();
			break;

		case R.id.setSatellite_button:
			if (activity.mapView.isSatellite()) {
				SolnoraMapActivity.switchToStandardMap(activity);
			} else {
				SolnoraMapActivity.switchToSatelliteMap(activity);
			}
			break;

		case R.id.position_last_time:
			// Turning autoLocate off means later corrections only update displayGeoPoint instead of
			// moving the map.
			if (activity.savedPoint != null) {
				// The saved point becomes locatedPoint, the send button is enabled and drawn in
				// opaque white, and the map animates to the saved coordinates.
				activity.isActive = true;
				activity.sendButton.setEnabled(true);
				activity.sendButton.setTextColor(0xFFFFFFFF);
				activity.setPopupVisibility(View.GONE);
				activity.locatedPoint = activity.savedPoint;
				activity.autoLocate = false;
				SolnoraMapActivity.animateToLocation(activity, activity.savedLat, activity.savedLng);
			} else {
				activity.showToast(activity.getResources().getString(R.string.no_last_position));
			}
			break;

		case R.id.position_dangqian:
			// checkProvidersEnabled posts message 120000 itself when both providers are off, so
			// this branch then does nothing more.
			if (activity.locationHelper.checkProvidersEnabled()) {
				if (activity.displayGeoPoint != null) {
					activity.isActive = true;
					activity.setPopupVisibility(View.GONE);
					// With autoLocate on, later corrected positions in MapActivityHandler move the
					// map rather than only displayGeoPoint.
					activity.locatedPoint = activity.displayGeoPoint;
					activity.autoLocate = true;
					SolnoraMapActivity.animateToLocation(activity, activity.lastKnownLat, activity.lastKnownLng);
				} else {
					Toast toast = Toast.makeText(activity, activity.getResources().getString(R.string.geting_location), Toast.LENGTH_SHORT);
					toast.show();
				}
			}
			break;

		case R.id.map_pin_btn:
			if (activity.popupView.getVisibility() == View.VISIBLE)
				activity.setPopupVisibility(View.GONE);
			else
				activity.setPopupVisibility(View.VISIBLE);
			break;

		case R.id.go_google_map:
			Intent intentToGoogleMap = new Intent(Intent.ACTION_VIEW);
			StringBuffer urlString = new StringBuffer();
			urlString.append("http://maps.google.com/maps?q=");
			// A null locatedPoint surfaces as NullPointerException and shows the locating message. A
			// missing maps app shows the unsupported message.
			try {
				urlString.append(String.valueOf(activity.locatedPoint.getLatitudeE6() / 1E6)).append(",");
				urlString.append(String.valueOf(activity.locatedPoint.getLongitudeE6() / 1E6));
				intentToGoogleMap.setData(Uri.parse(urlString.toString()));
				// setClassName targets the Google Maps app directly, so a device without it throws
				// ActivityNotFoundException instead of falling back to a browser.
				intentToGoogleMap.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
				activity.startActivity(intentToGoogleMap);
			} catch (ActivityNotFoundException e) { 
				activity.showToast(activity.getResources().getString(R.string.load_position_not_support));
			} catch(NullPointerException e){
				activity.showToast(activity.getResources().getString(R.string.geting_location));
			}

			break;

		}
	}

	/**
	 * Failures to open or write the file are only printed; the stream is closed in finally
	 * whenever it was opened.
	 */
	private void saveMyBitmap(Bitmap resultlMap, String path) {
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(path);
			resultlMap.compress(Bitmap.CompressFormat.PNG, 90, fOut);
			fOut.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fOut != null) {
				try {
					fOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
