/*
 * Carries out the map activity's pin, popup and snapshot steps by message code on the handler's
 * thread, mostly by calling the activity's static helpers. Several codes chain: showing the
 * address text in the bubble posts 10007 to the activity's mainHandler, and 10006 posts 11006,
 * which computes the pin location, starts the address lookup and animates the pin. An exception in
 * any case is logged, and the rest of that message is dropped.
 */
package com.huawei.hotalk.ui.chat.position.autonavimap;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.lorvitro.android.util.log.Logger;
import com.sydedex.mapapi.GeoPoint;
import com.sydedex.mapapi.MapView.LayoutParams;
import com.sydedex.mapapi.OverlayItem;

/**
 * Handler for the map, pin and popup messages of the activity
 * */
final class MapMessageHandler extends Handler {
	private AutoNaviMapActivity activity;
	MapMessageHandler(AutoNaviMapActivity text) {
		activity = text;
	}

	public final void handleMessage(Message msg) {
		try {
			switch (msg.what) {
				case 10001:
					// Replaces the single location marker. The previous item leaves overlayGroup,
					// the map's last overlay is removed when more than one is present, and
					// overlayGroup is appended again, so after the first call the overlays list
					// keeps a steady size.
					if (activity.locPoint != null) {
						AutoNaviMapActivity.startAddressLookup(activity);
						activity.setPopupVisibility(View.GONE);
						activity.locationItem = new OverlayItem(activity.locPoint, "", "");
						if(activity.overlayGroup.size() > 0){
							activity.overlayGroup.removeFirstItem();
						}
						if(1 < activity.overlays.size()){
							activity.overlays.remove(activity.overlays.size()-1);
						}
						activity.overlayGroup.addItem(activity.locationItem);
						activity.overlayGroup.setFocus(activity.locationItem);
						activity.overlays.add(activity.overlayGroup);
						activity.mapController.animateTo(activity.locPoint);
						activity.mapView.invalidate();
					}
					break;
				case 10002:
					activity.bubbleText.setText((String)msg.obj);
					activity.bubbleText.setVisibility(View.VISIBLE);
					activity.mapView.invalidate();
					activity.mainHandler.sendEmptyMessage(10007);
					break;
				case 10006:
					activity.mainHandler.sendEmptyMessage(11006);
					break;
				case 10007:
					// The popup is repositioned only if its width differs from the cached
					// pendingCount and the pin's screen position is non-negative on both axes.
					if (activity.pendingCount != activity.popupView.getWidth()) {
						activity.pinView.getLocationOnScreen(activity.screenLocation);
						if (activity.screenLocation[0] >= 0 && activity.screenLocation[1] >= 0) {
							LayoutParams popupParams = (LayoutParams)activity.popupView.getLayoutParams();
							int l1, l2;
							// l1 is how far the popup's left half would cross the screen's left
							// edge, and l2 is where its right edge would end. Example: popup 200
							// wide with the pin center at 50 gives l1 = 50, shifting the popup
							// right by 50 + startZoom; with a map 480 wide and the pin center at
							// 430, l1 = -330 and l2 = 530, so x = 480 - 530 - startZoom.
							l1 = activity.popupView.getWidth() / 2 - (activity.screenLocation[0] + activity.pinView.getWidth() / 2);
							l2 = activity.popupView.getWidth() / 2 + (activity.screenLocation[0] + activity.pinView.getWidth() / 2);

							if (l1 >= 0) {
								popupParams.x = l1 + activity.startZoom;
							} else if (l2 >= activity.mapView.getWidth()) {
								popupParams.x = activity.mapView.getWidth() - l2 - activity.startZoom;
							} else {
								popupParams.x = 0;
							}

							// The popup is raised by the pin button's height and then adjusted by
							// pinOffset, anchored at locPoint.
							popupParams.y = -activity.pinButton.getHeight() + activity.pinOffset;
							popupParams.point = activity.locPoint;
							activity.mapView.updateViewLayout(activity.popupView, popupParams);
						}
					}
					break;
				case 11012:
					activity.resetCenterState();
					break;
				case 11002:
					AutoNaviMapActivity.startAddressLookup(activity);
					AutoNaviMapActivity.animatePinTo(activity, activity.locPoint);
					break;
				case 11010:
					GeoPoint geoPoint = (GeoPoint)msg.obj;
					AutoNaviMapActivity.placePopup(activity, geoPoint);
					break;
				case 11011:
					geoPoint = (GeoPoint)msg.obj;
					activity.mapController.animateTo(geoPoint);
					break;
				case 11006:
					AutoNaviMapActivity.computePinLocation(activity);
					AutoNaviMapActivity.startAddressLookup(activity);
					AutoNaviMapActivity.animatePinTo(activity, activity.locPoint);
					break;
				case 10009:
					AutoNaviMapActivity.startAddressLookup(activity);
					activity.recheckCenter();
					break;
				case 11009:
					// A visible popup is set INVISIBLE around captureSnapshot and made VISIBLE
					// again afterwards; a popup that was already hidden stays hidden.
					boolean needShow = false;
					if (activity.popupView.getVisibility() == View.VISIBLE) {
						activity.setPopupVisibility(View.INVISIBLE);
						needShow = true;
					}
					AutoNaviMapActivity.captureSnapshot(activity);
					if (needShow) {
						activity.setPopupVisibility(View.VISIBLE);
					}
					break;
				default:
					break;
			}
		} catch (Exception e) {
			Logger.log("AutoNaviMapActivity", e.toString());
		}
	}
}
