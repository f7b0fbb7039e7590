/*
 * Gesture listener for a PhotoView that consumes no gestures. Every boolean callback returns
 * false, and onScroll only writes a debug log line. The stored PhotoView is never read.
 */
package com.huawei.hotalk.ui.chat;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.lorvitro.android.util.log.Logger;

public final class PhotoGestureListener implements
		GestureDetector.OnGestureListener {

	private PhotoView photoView;

	public PhotoGestureListener(PhotoView photoView) {
		this.photoView = photoView;
	}

	@Override
	public final boolean onDown(MotionEvent motionEvent) {
		// Returning false marks the gesture as unconsumed, so the touch event stays available to
		// other handlers.
		return false;
	}

	@Override
	public final boolean onFling(MotionEvent motionEvent,
			MotionEvent motionEvent1, float x, float y) {
		return false;
	}

	@Override
	public final void onLongPress(MotionEvent motionEvent) {
	}

	@Override
	public final boolean onScroll(MotionEvent motionEvent,
			MotionEvent motionEvent1, float x, float y) {
		Logger.debug("PhotoView", "onScroll");
		return false;
	}

	@Override
	public final void onShowPress(MotionEvent motionEvent) {
	}

	@Override
	public final boolean onSingleTapUp(MotionEvent motionEvent) {

		return false;
	}

}
