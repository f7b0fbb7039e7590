/*
 * Drives the map screen from handler messages: moving the single pin, placing the address popup
 * beside the pin, showing the looked-up address, following the pin, and taking snapshots. Cases
 * call back into SolnoraMapActivity and share its pin, overlay and popup fields; 10002 sets the
 * bubble text and then posts 10007 so the popup is repositioned for its new width. Any exception
 * in a case is logged and dropped.
 */
package com.huawei.hotalk.ui.chat.position;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

final class MapMessageHandler extends Handler {
	private SolnoraMapActivity activity;

	MapMessageHandler(SolnoraMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void handleMessage(Message msg) {
		try {
			switch (msg.what) {
			// Moves the single pin to locatedPoint; does nothing while locatedPoint is null.
			case 10001: {
				if (activity.locatedPoint != null) {
					SolnoraMapActivity.startAddressLookup(activity);
					activity.setPopupVisibility(View.GONE);
					activity.pinItem = new OverlayItem(activity.locatedPoint, "", "");
					// At most one pin item is kept: the old one is removed before the new one is
					// added.
					if (activity.pinOverlay.size() > 0) {
						activity.pinOverlay.removeFirstItem();
					}
					activity.pinOverlay.addItem(activity.pinItem);
					activity.pinOverlay.setFocus(activity.pinItem);
					// Only the last overlay is replaced, so the first overlay in the list stays
					// while the pin overlay is re-added on top.
					if (1 < activity.overlays.size()) {
						activity.overlays.remove(activity.overlays.size() - 1);
					}
					activity.overlays.add(activity.pinOverlay);
					activity.mapController.animateTo(activity.locatedPoint);
					activity.mapView.invalidate();
				}
				break;
			}
			case 10009:
				SolnoraMapActivity.startAddressLookup(activity);
				SolnoraMapActivity.restartCenterCheck(activity);
				break;
			case 10007: {
				// The popup moves only when its width differs from the width saved in status, and
				// only while the pin lies at non-negative screen coordinates.
				if (activity.status != activity.popupView.getWidth()) {
					int[] popupLocPos = new int[2];
					activity.pinView.getLocationOnScreen(popupLocPos);
					if (popupLocPos[0] >= 0 && popupLocPos[1] >= 0) {
						MapView.LayoutParams params = (MapView.LayoutParams) activity.popupView.getLayoutParams();
						// Example: popup width 200, pin at x=40 and width 20. Offset = 100 -
						// (40+10) = 50 ≥ 0, so the popup shifts right by 50 plus popupMarginX.
						// popupRightWidth = 150; if that reaches the map width, it shifts left
						// instead.
						int popupOffsetX = activity.popupView.getWidth() / 2 - (popupLocPos[0] + activity.pinView.getWidth() / 2);
						int popupCenterWidth = activity.popupView.getWidth() / 2;
						int popupRightWidth = popupLocPos[0] + activity.pinView.getWidth() / 2 + popupCenterWidth;
						if (popupOffsetX >= 0) {
							params.x = activity.popupMarginX + popupOffsetX;
						} else if (popupRightWidth >= activity.mapView.getWidth()) {
							// When the popup would pass the map's right edge, x becomes negative
							// by the overflow plus popupMarginX, shifting it left.
							params.x = activity.mapView.getWidth() - popupRightWidth - activity.popupMarginX;
						} else {
							params.x = 0;
						}
						// y lifts the popup by the pin button's height, adjusted by pinOffsetY.
						params.y = -(activity.pinButton.getHeight()) + activity.pinOffsetY;
						params.point = activity.locatedPoint;
						activity.mapView.updateViewLayout(activity.popupView, params);
					}
				}
				break;
			}
			case 10002: {
				activity.bubbleText.setText((String) msg.obj);
				activity.bubbleText.setVisibility(View.VISIBLE);
				activity.mainHandler.sendEmptyMessage(10007);
				com.lorvitro.android.util.log.Logger.log("SolnoraMapActivity", "setText=" + (String) msg.obj);
				break;
			}
			case 10006:
				// locatePointFromPin runs first so the following animateTo reads the updated
				// locatedPoint.
				SolnoraMapActivity.locatePointFromPin(activity);
				SolnoraMapActivity.startAddressLookup(activity);
				activity.mapController.animateTo(activity.locatedPoint);
				SolnoraMapActivity.restartCenterCheck(activity);
				break;
			case 11010: {
				GeoPoint geoPoint = (GeoPoint) msg.obj;
				activity.updatePinPosition(geoPoint);
				break;
			}
			case 11011: {
				GeoPoint gPoint = (GeoPoint) msg.obj;
				activity.mapController.animateTo(gPoint);
				break;
			}
			case 11009:
				// A visible popup is made invisible only for the snapshot and shown again
				// afterwards, so it does not appear in the image.
				boolean inView = false;
				if (activity.popupView.getVisibility() == View.VISIBLE) {
					activity.setPopupVisibility(View.INVISIBLE);
					inView = true;
				}
				activity.saveMapSnapshot();
				if (inView)
					activity.setPopupVisibility(View.VISIBLE);
				break;
			case 11012:
				activity.resetCenterCheck();
				break;
			default:
				break;
			}
		} catch (Exception e) {
			com.lorvitro.android.util.log.Logger.log("SolnoraMapActivity", e.toString());
		}
	}

}
