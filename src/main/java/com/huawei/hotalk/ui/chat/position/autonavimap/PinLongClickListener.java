/*
 * A long press on the pin button re-enables dragging and sends 1002 to the overlay's pinHandler,
 * which lifts the pin and sets pressing; returning false leaves the long click unconsumed.
 */
package com.huawei.hotalk.ui.chat.position.autonavimap;

import android.view.View;

import com.lorvitro.android.util.log.Logger;

/**
 * Listener for pin
 * */
final class PinLongClickListener implements View.OnLongClickListener {
	private LongPressOverlay overlay;
	
	PinLongClickListener(LongPressOverlay longPressOverlay) {
		overlay = longPressOverlay;
	}

    public final boolean onLongClick(View view) {
	    Logger.log("AutoNaviLongPressOverlay", "btn onLongPress");
		overlay.dragAllowed = true;
		overlay.pinHandler.sendEmptyMessage(1002);
	    return false;
    }
	

}
