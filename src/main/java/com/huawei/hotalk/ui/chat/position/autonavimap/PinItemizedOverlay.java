/*
 * Itemized map overlay that holds the location marker items and animates the pin view onto
 * whichever item gains focus. A focus change cancels pending pin messages and moves the hidden pin
 * to the item's point; 500 ms later PinHandler shows it and runs startPinDrop, which then has
 * PinHandler set the landed image. draw paints an accuracy circle around gpsPoint in autoLocate
 * mode, or a bitmap at lastKnownPoint otherwise. Items change only through addItem and
 * removeFirstItem, which each call a() after the change.
 */
package com.huawei.hotalk.ui.chat.position.autonavimap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.sydedex.mapapi.GeoPoint;
import com.sydedex.mapapi.ItemizedOverlay;
import com.sydedex.mapapi.ItemizedOverlay.OnFocusChangeListener;
import com.sydedex.mapapi.MapController;
import com.sydedex.mapapi.MapView;
import com.sydedex.mapapi.MapView.LayoutParams;
import com.sydedex.mapapi.OverlayItem;

import java.util.ArrayList;
import java.util.List;

public final class PinItemizedOverlay extends ItemizedOverlay implements android.view.View.OnClickListener, OnFocusChangeListener {
	AutoNaviMapActivity activity;
	private MapView mapView;
	private MapController mapController;
	private List items = new ArrayList();
	private Animation pinAnimation;
	View pinView;
	Handler activityHandler;
	private GeoPoint focusPoint = null;
	private int dropDuration = 1500;
	private int msgShowPin = 1001;
	private int msgDropPin = 1002;
	private int msgGpsTimeout = 10009;
	
	@SuppressWarnings("deprecation")
	public PinItemizedOverlay(Drawable drawable, Context context, MapView mapView, MapController mapController, View pinView, Handler activityHandler) {
		super(b(drawable));
		activity = (AutoNaviMapActivity)context;
		setOnFocusChangeListener(this);
		this.mapView = mapView;
		this.mapController = mapController;
		this.pinView = pinView;
		this.activityHandler = activityHandler;
		// Field initializers, including locationBitmap's null, run before this body, so this
		// decoded bitmap is the value that stays.
		locationBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.map_zi);
	}

	/**
	 * Returns the overlay item at the given index
	 * */
	@Override
	protected final OverlayItem a(int i) {
		// Throws IndexOutOfBoundsException for an index outside 0 to size()-1.
		return (OverlayItem)items.get(i);
	}
	
	public final void addItem(OverlayItem item){
		items.add(item);
		a();
	}

	@Override
	protected final boolean b(int i) {
		return super.b(i);
	}
	
	public final void removeFirstItem() {
		// Throws IndexOutOfBoundsException on an empty list; MapMessageHandler checks size() > 0
		// before calling.
		items.remove(0);
		a();
	}

	public final void startPinDrop() {
		// isActive is cleared on first use, so only the first drop after it is set animates;
		// otherwise the landed state is sent at once.
		if(activity.isActive){
			activity.isActive = false;
			if (activity.autoLocate) {
				activity.pinButton.setBackgroundResource(R.drawable.falling_blue_pin);
			} else {
				activity.pinButton.setBackgroundResource(R.drawable.falling_red_pin);
			}
			// The pin falls from half a screen height above. dropDuration 1500 gives 750 ms, and
			// msgDropPin is delayed by the same 750 ms so the landed image appears as the
			// animation ends.
			pinAnimation = new TranslateAnimation(0.0f, 0.0f, -(GlobalState.screenHeight)/2, 0.0f);
			int pinDropDuration = dropDuration / 2;
			pinAnimation.setDuration(pinDropDuration);
			pinView.startAnimation(pinAnimation);
			pinHandler.sendEmptyMessageDelayed(msgDropPin, pinDropDuration);
		} else{
			pinHandler.sendEmptyMessage(msgDropPin);
		}
	}

	/**
	 * Initialized before the constructor body runs, despite being declared after it.
	 */
	private Handler pinHandler = new PinHandler(this);
	private Bitmap locationBitmap = null;

	public final boolean onTap(GeoPoint geopoint, MapView mapview) {
		return super.onTap(geopoint, mapview);
	}

	public final void onClick(View view) {
		
	}

	public final void onFocusChanged(ItemizedOverlay overlay, OverlayItem item) {
		// A null item, as when focus is cleared, or a missing controller leaves the pin untouched.
		if (item==null || mapController ==null){
			return;
		}
		try {
			// Cancels any drop still pending and the queued 10009, so an earlier pin sequence
			// cannot finish after this one.
			pinHandler.removeMessages(msgShowPin);
			pinHandler.removeMessages(msgDropPin);
			activityHandler.removeMessages(msgGpsTimeout);
			activity.setPopupVisibility(View.GONE);
			focusPoint = item.getPoint();
			activity.locPoint = item.getPoint();
			mapController.animateTo(focusPoint);
			pinView.setVisibility(View.GONE);
			LayoutParams pinParams = (LayoutParams)pinView.getLayoutParams();
			pinParams.point = focusPoint;
			mapView.updateViewLayout(pinView, pinParams);
			// PinHandler's 1001 arrives 500 ms later, makes the pin visible and starts the drop.
			pinHandler.sendEmptyMessageDelayed(msgShowPin, 500);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final int size() {
		return items.size();
	}

	public final void draw(Canvas canvas, MapView mapview, boolean shadow) {
		// The circle is drawn before the items so the markers sit on top; the fill has alpha 25
		// out of 255, the outline is a 1-pixel stroke, and the radius is accuracyRadius in pixels.
		if (activity.autoLocate) {
			if (activity.gpsPoint != null) {
				Point point = new Point();
				mapview.getProjection().toPixels(activity.gpsPoint, point);
				Paint paint = new Paint();
				paint.setColor(0xff6a94ff);
				paint.setAlpha(25);
				paint.setAntiAlias(true);
				int circleX = point.x;
				int circleY = point.y;
				canvas.drawCircle(circleX, circleY, activity.accuracyRadius, paint);
				Paint paint1 = new Paint();
				paint1.setColor(0xff728aed);
				paint1.setAntiAlias(true);
				paint1.setStyle(android.graphics.Paint.Style.STROKE);
				paint1.setStrokeWidth(1.0f);
				canvas.drawCircle(circleX, circleY, activity.accuracyRadius, paint1);
			}
			super.draw(canvas, mapview, false);
		} else {
			super.draw(canvas, mapview, false);
			if(activity.lastKnownPoint != null){
				Point point = new Point();
				mapview.getProjection().toPixels(activity.lastKnownPoint, point);
				int bitmapX = point.x - locationBitmap.getWidth()/2;
				int bitmapY = point.y - locationBitmap.getHeight()/2;
				canvas.drawBitmap(locationBitmap, bitmapX, bitmapY, null);
			}
		}
		
	}
}
