/*
 * Lets the user drag the pin button and drop it elsewhere, sharing state with LongPressOverlay and
 * driving PinStateHandler. ACTION_DOWN records the pin's screen position and the touch offsets,
 * and each ACTION_MOVE while pressing updates pinX and pinY and sends 1002. On ACTION_UP, a
 * release within 3 pixels of the start restores the pin with 1003; otherwise the pin falls and
 * 1004 follows the animation. Returning false lets the button still see the event, so its
 * long-click detection runs.
 */
package com.huawei.hotalk.ui.chat.position.autonavimap;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;

import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;

/**
 * TouchListener for pin
 * */
final class PinTouchListener implements View.OnTouchListener {

	private LongPressOverlay overlay;

	PinTouchListener(LongPressOverlay longPressOverlay) {
		overlay = longPressOverlay;
	}

	public final boolean onTouch(View paramView, MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				if (overlay.dragAllowed) {
					overlay.pinView.getLocationOnScreen(overlay.viewLocation);
					overlay.touchOffsetY = event.getY();
					overlay.touchOffsetX = event.getX();
					// touchOffsetX becomes the touch X measured from the button's center, so pinX
					// is the button center under the finger: a touch at 30 in a 40-wide button
					// gives an offset of 10, and raw X 500 gives pinX 490.
					overlay.touchOffsetX -= overlay.pinButton.getWidth() / 2;
					overlay.pinX = event.getRawX() - overlay.touchOffsetX;
					// pinY sits pinOffsetY, 120 pixels by default, above the finger.
					overlay.pinY = event.getRawY() - overlay.pinOffsetY;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (overlay.pressing) {
					// dragAllowed stays false for the rest of this drag; both branches of
					// ACTION_UP set it back to true.
					overlay.dragAllowed = false;
					overlay.pinX = event.getRawX() - overlay.touchOffsetX;
					overlay.pinY = event.getRawY() - overlay.pinOffsetY;
					overlay.pinHandler.sendEmptyMessage(1002);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (overlay.pressing) {
					int currentCoord[] = new int[2];
					overlay.pinView.getLocationOnScreen(currentCoord);
					// The release counts as no movement when the pin's horizontal screen position
					// changed by at most 3 pixels and the touch's screen Y (pin top plus event Y)
					// is within 3 pixels of its ACTION_DOWN value.
					if ((currentCoord[0] - overlay.viewLocation[0] <= 3 && currentCoord[0] - overlay.viewLocation[0] >= -3)
					        && !(currentCoord[1] + event.getY() - (overlay.viewLocation[1] + overlay.touchOffsetY) > 3f || currentCoord[1] + event.getY()
					                - (overlay.viewLocation[1] + overlay.touchOffsetY) < -3f)) {
						overlay.pressing = false;
						overlay.dragAllowed = true;
						overlay.pinHandler.sendEmptyMessage(1003);
					} else {
						// Start Animation for falling pin
						overlay.activityHandler.sendEmptyMessage(11012);
						overlay.activity.setPopupVisibility(View.GONE);
						overlay.pinButton.setBackgroundResource(R.drawable.falling_blue_pin);
						overlay.pinAnimation = new TranslateAnimation(0.0f, 0.0f, -overlay.pinOffsetY, 0.0f);
						// Fall time is proportional to the 120-pixel lift: on a 1200-pixel screen,
						// 900 * 120 / 1200 = 90 ms, and 1004 is delayed by the same amount.
						int duration = (int)(overlay.longPressDuration * overlay.pinOffsetY / GlobalState.screenHeight);
						overlay.pinAnimation.setDuration(duration);
						overlay.pinView.startAnimation(overlay.pinAnimation);
						overlay.pinHandler.sendEmptyMessageDelayed(1004, duration);

						overlay.pressing = false;
						overlay.dragAllowed = true;
					}
				}
				break;
			default:
				break;
		}
		return false;
	}
}
