/*
 * A long press on the pin button hides the popup, shows the falling image, marks the pin idle and
 * sends code 1002. The pin is then raised, and later moves become drags.
 */
package com.huawei.hotalk.ui.chat.position.pin;

import android.view.View;

import com.lorvitro.android.util.log.Logger;
import com.solnora.R;

final class PinLongPressListener implements View.OnLongClickListener
{
	private PinOverlay overlay;

	PinLongPressListener(PinOverlay overlay)
	{
		this.overlay = overlay;
	}

	@Override
	public final boolean onLongClick(View v)
	{
		Logger.log("LongPressOverlay", "btn onLongPress");
		overlay.activity.setPopupVisibility(View.GONE);

		overlay.pinIdle = true;
		overlay.pinButton.setBackgroundResource(R.drawable.falling_blue_pin);
		overlay.handler.sendEmptyMessage(1002); // 抬起来
		// Returning false leaves the long click unconsumed.
		return false;
	}
}
