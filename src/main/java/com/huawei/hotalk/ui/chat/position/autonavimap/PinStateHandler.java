/*
 * Carries out LongPressOverlay's pin state changes, reading and writing the overlay's shared drag
 * fields. Code 1001 ends a long-press drop and sends 11002 to the activity handler. Code 1002
 * lifts the pin to pinX and pinY while dragging, and 1003 restores it to locPoint after a release
 * without movement. Code 1004 ends a drag's fall and sends 10006.
 */
package com.huawei.hotalk.ui.chat.position.autonavimap;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.solnora.R;
import com.sydedex.mapapi.MapView.LayoutParams;

/**
 * Pin Handler class
 * */
final class PinStateHandler extends Handler {
	private LongPressOverlay overlay;
	PinStateHandler(LongPressOverlay longPressOverlay) {
		overlay = longPressOverlay;
	}

	/**
	 * handleMessage method related to pin state
	 * */
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
			case 1001:
				overlay.pinButton.setBackgroundResource(R.drawable.falled_blue_pin);
				overlay.activityHandler.sendEmptyMessage(11002);
				break;
			case 1002:
				// pressing is set only if dragAllowed is true; this message can come from the long
				// click or from each move of a drag already under way.
				if (overlay.dragAllowed) {
					overlay.pressing = true;
				}
				overlay.activity.setPopupVisibility(View.GONE);
				overlay.pinButton.setBackgroundResource(R.drawable.falling_blue_pin);
				LayoutParams pinParams1 =  (LayoutParams)overlay.pinView.getLayoutParams();
				pinParams1.point = overlay.mapView.getProjection().fromPixels((int)overlay.pinX, (int)overlay.pinY);
				overlay.mapView.updateViewLayout(overlay.pinView, pinParams1);
				overlay.pinView.setVisibility(View.GONE);
				overlay.pinView.setVisibility(View.VISIBLE);
				break;
			case 1003:
				LayoutParams pinParams =  (LayoutParams)overlay.pinView.getLayoutParams();
				pinParams.point = overlay.activity.locPoint;
				overlay.mapView.updateViewLayout(overlay.pinView, pinParams);
				// Red when locPoint equals lastKnownPoint to the microdegree, blue otherwise; a
				// null lastKnownPoint always gives blue.
				if (overlay.activity.lastKnownPoint != null && overlay.activity.locPoint.getLatitudeE6() == overlay.activity.lastKnownPoint.getLatitudeE6()
				        && overlay.activity.locPoint.getLongitudeE6() == overlay.activity.lastKnownPoint.getLongitudeE6()) {
					overlay.pinButton.setBackgroundResource(R.drawable.falled_red_pin);
				} else {
					overlay.pinButton.setBackgroundResource(R.drawable.falled_blue_pin);
				}
				overlay.pinView.setVisibility(View.VISIBLE);
				overlay.activity.setPopupVisibility(View.VISIBLE);
				break;
			case 1004:
				overlay.pinButton.setBackgroundResource(R.drawable.falled_blue_pin);
				overlay.activityHandler.sendEmptyMessage(10006);
				break;
			default:
				break;
		}
	}
}
