/*
 * Runs the delayed steps of PinItemizedOverlay's pin drop. Code 1001 makes the pin visible and
 * calls startPinDrop. Code 1002 arrives when the fall ends, or at once; it sets the landed image,
 * blue when autoLocate is on and red otherwise, then posts 10009 to activityHandler.
 */
package com.huawei.hotalk.ui.chat.position.autonavimap;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.solnora.R;

/**
 * Handler for pin drop 
 * */
final class PinHandler extends Handler {
	private PinItemizedOverlay overlay;
	PinHandler(PinItemizedOverlay pinOverlay) {
		overlay = pinOverlay;
	}

	public final void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
			case 1001:
				overlay.pinView.setVisibility(View.VISIBLE);
				overlay.startPinDrop();
				break;
			case 1002:
				if (overlay.activity.autoLocate) {
					overlay.activity.pinButton.setBackgroundResource(R.drawable.falled_blue_pin);
				} else {
					overlay.activity.pinButton.setBackgroundResource(R.drawable.falled_red_pin);
				}
				overlay.activityHandler.sendEmptyMessage(10009);
				break;
			default:
				break;
		}
	}
}
