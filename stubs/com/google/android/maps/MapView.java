// Stand-in for com.google.android.maps.MapView (Maps add-on, not to be had): a plain view with
// no tiles. It keeps its centre, zoom, satellite flag and overlays, draws the overlays on a plain
// background (darker in satellite mode), places its child views at their points, and offers
// touches and taps to the overlays.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

	public static class LayoutParams extends ViewGroup.LayoutParams {

		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		public GeoPoint point;
		public int x;
		public int y;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}

	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;
	private static final int MAP_COLOR = 0xFFE9E5DC;
	private static final int SATELLITE_COLOR = 0xFF3E4A3D;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoomLevel = MIN_ZOOM;
	private boolean satellite = false;
	private float downX, downY;
	private boolean tapping = false;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	/* The plain background always covers the centre */
	public boolean canCoverCenter() {
		return true;
	}

	public boolean isSatellite() {
		return satellite;
	}

	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	public int getLongitudeSpan() {
		return (int) Math.round(getWidth() / pixelsPerE6());
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	double pixelsPerE6() {
		return 256.0 * Math.pow(2.0, zoomLevel) / 360E6;
	}

	void moveTo(GeoPoint point, int zoom) {
		center = point;
		zoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	/* A child sits at its point (or the top left corner without one), moved by x and y, aligned by its gravity */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point anchor = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE
					|| !(child.getLayoutParams() instanceof LayoutParams)) {
				continue;
			}
			LayoutParams params = (LayoutParams) child.getLayoutParams();
			if (params.point != null) {
				projection.toPixels(params.point, anchor);
			} else {
				anchor.set(0, 0);
			}
			int width = child.getMeasuredWidth();
			int height = child.getMeasuredHeight();
			int left = anchor.x + params.x;
			int top = anchor.y + params.y;
			switch (params.alignment & Gravity.HORIZONTAL_GRAVITY_MASK) {
			case Gravity.CENTER_HORIZONTAL:
				left -= width / 2;
				break;
			case Gravity.RIGHT:
				left -= width;
				break;
			}
			switch (params.alignment & Gravity.VERTICAL_GRAVITY_MASK) {
			case Gravity.CENTER_VERTICAL:
				top -= height / 2;
				break;
			case Gravity.BOTTOM:
				top -= height;
				break;
			}
			child.layout(left, top, left + width, top + height);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Only a flat colour is painted where the Maps library would draw map or satellite tiles;
		// satellite mode changes nothing but that colour.
		canvas.drawColor(satellite ? SATELLITE_COLOR : MAP_COLOR);
		for (int i = 0; i < overlays.size(); i++) {
			// Each overlay is drawn once with shadow false. The Maps library first draws every
			// overlay with shadow true and then again with shadow false.
			overlays.get(i).draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTouchEvent(event, this)) {
				return true;
			}
		}
		// Touches only detect taps: a drag never moves the centre here, unlike the library's
		// MapView, which pans when it is dragged.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			tapping = true;
			break;
		case MotionEvent.ACTION_MOVE:
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop) {
				tapping = false;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (tapping) {
				tapping = false;
				GeoPoint point = projection.fromPixels((int) event.getX(), (int) event.getY());
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(point, this)) {
						break;
					}
				}
			}
			break;
		}
		return true;
	}
}
