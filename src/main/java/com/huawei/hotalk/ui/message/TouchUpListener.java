/*
 * Touch listener that, on finger release, sends message 1111 to delayHandler after 100 ms, and
 * returns false so the view still handles the touch.
 */
package com.huawei.hotalk.ui.message;

import android.view.MotionEvent;
import android.view.View;

final class TouchUpListener implements View.OnTouchListener {
	private NewMessageActivity activity;

	TouchUpListener(NewMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onTouch(View view, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				activity.delayHandler.sendEmptyMessageDelayed(1111, 100L);
				break;
		}
		return false;
	}
}
