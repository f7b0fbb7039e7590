/*
 * Turns map gestures into pin placement. onTouchEvent clears pressing on ACTION_UP and forwards
 * every event to a GestureDetector that uses this object as its listener. A long press drops the
 * pin at the touched spot with a fall animation, and pinHandler receives its show code when the
 * animation ends; every third double-tap event zooms in. The pin button's touch and long-click
 * listeners share the drag fields below with PinStateHandler to lift, drag and re-drop the pin.
 */
package com.huawei.hotalk.ui.chat.position.autonavimap;

import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;

import com.solnora.R;
import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.config.GlobalState;
import com.sydedex.mapapi.MapController;
import com.sydedex.mapapi.MapView;
import com.sydedex.mapapi.MapView.LayoutParams;
import com.sydedex.mapapi.Overlay;

public final class LongPressOverlay extends Overlay implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {
	private final String TAG = "AutoNaviLongPressOverlay";
	AutoNaviMapActivity activity;
	MapView mapView;
	private MapController mapController;
	Handler activityHandler;
	private GestureDetector gestureDetector;
	private int zoomCount = 0;

	View pinView;
	Button pinButton;
	Animation pinAnimation;

	/**
	 * Fall time in ms for a drop from the top of the screen; shorter drops scale it by their
	 * height over GlobalState.screenHeight.
	 */
	int longPressDuration = 900;
	/**
	 * 1001 to 1004 match PinStateHandler's cases; 10006, 11012 and 11002 are codes sent to
	 * activityHandler.
	 */
	private final int msgShowPin = 1001;
	private final int msgDropPin = 1002;
	private final int msgRelocate = 1003;
	private final int msgDropDone = 1004;
	private int msgSetPin = 10006;
	private final int msgLongPressStart = 11012;
	private final int msgLongPressEnd = 11002;

	/**
	 * pressing is true while the pin is being dragged; dragAllowed lets ACTION_DOWN record the
	 * start of a drag and is cleared once movement begins.
	 */
	boolean pressing = false;
	boolean dragAllowed = true;
	float pinX = 0.0f;
	float pinY = 0.0f;
	float touchOffsetX = 0.0f;
	/**
	 * pinOffsetY is the vertical distance in pixels between the finger and the pin while dragging,
	 * and it is also the fall height when a drag ends; viewLocation holds the pin's screen
	 * position at ACTION_DOWN.
	 */
	float pinOffsetY = 120.0f;
	int[] viewLocation = new int[2];
	float touchOffsetY = 0.0f;

	/**
	 * Constructor 
	 * */
	public LongPressOverlay(AutoNaviMapActivity activity, MapView mapView, Handler handler, MapController mapController, View view) {
		// This constructor also registers the object as the double-tap listener because it
		// implements OnDoubleTapListener.
		this.gestureDetector = new GestureDetector(this);
		this.activity = activity;
		this.mapView = mapView;
		this.activityHandler = handler;
		this.mapController = mapController;
		this.pinView = view;
		// The pin view must contain a map_pin_btn button.
		pinButton = (Button)pinView.findViewById(R.id.map_pin_btn);
		pinButton.setOnTouchListener(touchListener);
		pinButton.setOnLongClickListener(longClickListener);
	}

	/**
	 * Field initializers run before the constructor body, so pinHandler and both listeners already
	 * exist when the constructor registers them on the button.
	 */
	Handler pinHandler = new PinStateHandler(this);
	

	/*
	 * Pin Long Click Event
	 */
	private final View.OnLongClickListener longClickListener = new PinLongClickListener(this);
		
	private final View.OnTouchListener touchListener = new PinTouchListener(this);

	/*
	 * OnDoubleTapListener Interface
	 */
	public final boolean onDoubleTap(MotionEvent motionevent) {
		return false;
	}

	/**
	 * Interface to implement double tap events
	 *  */
	public final boolean onDoubleTapEvent(MotionEvent motionevent) {
		try {
			Logger.log(TAG, "OnZoomListener");
			// GestureDetector calls this for each event inside a double tap (down, moves and up),
			// so zoomCount counts events, not taps; every third one zooms in once and resets the
			// count.
			zoomCount++;
			if ((zoomCount % 3) == 0) {
				mapController.zoomIn();
				zoomCount = 0;
			}
			// Garbage collection - heap memory management
			System.gc();
		} catch (OutOfMemoryError error) {
			error.printStackTrace();
			Logger.log(TAG, error.toString());
		} catch (Exception e) {
			Logger.log(TAG, e.toString());
		}
		return false;
	}

	/**
	 * Interface to implement single tap event
	 * */
	public final boolean onSingleTapConfirmed(MotionEvent motionevent) {
		return false;
	}

	/*
	 * OnGestureListener Interface
	 */
	public final boolean onDown(MotionEvent motionevent) {
		return false;
	}

	/**
	 * Interface to implement fling gesture
	 * */
	public final boolean onFling(MotionEvent motionevent, MotionEvent motionevent1, float velocityX, float velocityY) {
		return false;
	}

	/**
	 * Interface to implement long press event
	 * */
	public final void onLongPress(MotionEvent motionevent) {
		// Runs only when no drag is in progress and activity.isMapReady is false.
		if (!pressing && !activity.isMapReady) {
			activityHandler.sendEmptyMessage(msgLongPressStart);
			activity.setPopupVisibility(View.GONE);
			pinButton.setBackgroundResource(R.drawable.falling_blue_pin);

			// locPoint becomes the geographic point under the finger, and the pin view is anchored
			// to the same point.
			activity.locPoint = mapView.getProjection().fromPixels((int)motionevent.getX(), (int)motionevent.getY());

			LayoutParams pinParams = (LayoutParams)pinView.getLayoutParams();
			pinParams.point = mapView.getProjection().fromPixels((int)motionevent.getX(), (int)motionevent.getY());
			mapView.updateViewLayout(pinView, pinParams);
			pinView.setVisibility(View.VISIBLE);
			mapView.invalidate();
			// The pin starts above its final spot by the touch Y less half the pin height and
			// slides down to it.
			pinAnimation = new TranslateAnimation(0.0f, 0.0f, -(motionevent.getY() - pinView.getHeight()/2), 0.0f);
			// Fall time scales with touch height: a touch at Y 640 on a 1280-pixel screen gives
			// 900 * 0.5 = 450 ms, and pinHandler's 1001 is delayed by the same amount so it
			// arrives as the animation ends.
			int duration = (int)(longPressDuration * (motionevent.getY() / GlobalState.screenHeight));
			pinAnimation.setDuration(duration);
			pinView.setAnimation(pinAnimation);
			pinHandler.sendEmptyMessageDelayed(msgShowPin, duration);
		}
	}

	/**
	 * Scroll event on map
	 * */
	public final boolean onScroll(MotionEvent motionevent, MotionEvent motionevent1, float distanceX, float distanceY) {
		return false;
	}

	/**
	 * Interface to implement show press event
	 * */
	public final void onShowPress(MotionEvent motionevent) {
	}

	/**
	 * Interface to implement single tap event
	 * */
	public final boolean onSingleTapUp(MotionEvent motionevent) {
		return false;
	}

	/**
	 * Function to implement touch event on the map
	 * */
	public final boolean onTouchEvent(MotionEvent motionevent, MapView mapview1) {
		// ACTION_UP ends any drag and then falls through, so the detector still receives the up
		// event; the detector's result is returned.
		switch (motionevent.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_UP:
				pressing = false;
			default:
				return gestureDetector.onTouchEvent(motionevent);
		}
	}
}
