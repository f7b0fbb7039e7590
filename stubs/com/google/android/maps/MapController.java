// Stand-in for com.google.android.maps.MapController (Maps add-on, not to be had): moves the
// centre and changes the zoom of a stand-in MapView, without animation.
package com.google.android.maps;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mapView.moveTo(point, mapView.getZoomLevel());
	}

	public void setCenter(GeoPoint point) {
		mapView.moveTo(point, mapView.getZoomLevel());
	}

	public void setZoom(int zoomLevel) {
		mapView.moveTo(mapView.getMapCenter(), zoomLevel);
	}

	public void zoomIn() {
		mapView.moveTo(mapView.getMapCenter(), mapView.getZoomLevel() + 1);
	}
}
