// Stand-in for com.google.android.maps.OverlayItem (Maps add-on, not to be had): an item at a
// point; the stand-in map shows no title or snippet.
package com.google.android.maps;

public class OverlayItem {

	private final GeoPoint point;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
	}

	public GeoPoint getPoint() {
		return point;
	}
}
