// Stand-in for com.google.android.maps.ItemizedOverlay (Maps add-on, not to be had): an overlay
// that draws the marker at each of its items, reports focus changes and finds the item under a
// tap.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the default marker at each populated item's pixel and on a tap focuses the topmost marker
 * hit; draw ignores shadow and draws the plain marker on both passes, unlike the Maps library,
 * which draws a shadow then.
 */
public abstract class ItemizedOverlay extends Overlay {

	public interface OnFocusChangeListener {
		void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus);
	}

	private final Drawable defaultMarker;
	private final List<OverlayItem> items = new ArrayList<OverlayItem>();
	private OverlayItem focus;
	private OnFocusChangeListener focusChangeListener;

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/* Centre the marker on its point */
	protected static Drawable boundCenter(Drawable marker) {
		int width = marker.getIntrinsicWidth();
		int height = marker.getIntrinsicHeight();
		marker.setBounds(-width / 2, -height / 2, width - width / 2, height - height / 2);
		return marker;
	}

	protected abstract OverlayItem createItem(int i);

	public abstract int size();

	/* Read the items again after they changed */
	protected final void populate() {
		items.clear();
		int count = size();
		for (int i = 0; i < count; i++) {
			items.add(createItem(i));
		}
	}

	public void setFocus(OverlayItem item) {
		if (item == focus) {
			return;
		}
		focus = item;
		if (focusChangeListener != null) {
			focusChangeListener.onFocusChanged(this, item);
		}
	}

	public void setOnFocusChangeListener(OnFocusChangeListener listener) {
		focusChangeListener = listener;
	}

	protected boolean onTap(int index) {
		return true;
	}

	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		Projection projection = mapView.getProjection();
		Point tapped = projection.toPixels(point, null);
		Rect bounds = defaultMarker.getBounds();
		for (int i = items.size() - 1; i >= 0; i--) {
			OverlayItem item = items.get(i);
			Point itemPixel = projection.toPixels(item.getPoint(), null);
			if (bounds.contains(tapped.x - itemPixel.x, tapped.y - itemPixel.y)) {
				setFocus(item);
				return onTap(i);
			}
		}
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Point pixel = new Point();
		for (int i = 0; i < items.size(); i++) {
			mapView.getProjection().toPixels(items.get(i).getPoint(), pixel);
			canvas.save();
			canvas.translate(pixel.x, pixel.y);
			defaultMarker.draw(canvas);
			canvas.restore();
		}
	}
}
