// Stand-in for com.google.android.maps.Projection (Maps add-on, not to be had): converts between
// points and the stand-in MapView's pixels with plain linear arithmetic around the map centre
// (256 * 2^zoom pixels for 360 degrees on both axes).
package com.google.android.maps;

import android.graphics.Point;

public class Projection {

	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	public Point toPixels(GeoPoint point, Point out) {
		if (out == null) {
			out = new Point();
		}
		GeoPoint center = mapView.getMapCenter();
		double pixelsPerE6 = mapView.pixelsPerE6();
		out.x = mapView.getWidth() / 2
				+ (int) Math.round((point.getLongitudeE6() - center.getLongitudeE6()) * pixelsPerE6);
		out.y = mapView.getHeight() / 2
				- (int) Math.round((point.getLatitudeE6() - center.getLatitudeE6()) * pixelsPerE6);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		GeoPoint center = mapView.getMapCenter();
		double pixelsPerE6 = mapView.pixelsPerE6();
		return new GeoPoint(
				center.getLatitudeE6() - (int) Math.round((y - mapView.getHeight() / 2) / pixelsPerE6),
				center.getLongitudeE6() + (int) Math.round((x - mapView.getWidth() / 2) / pixelsPerE6));
	}
}
