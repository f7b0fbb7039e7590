// Stand-in for com.sydedex.mapapi.MapController (part of the bundled map SDK that the tree
// lacks): moves the centre and changes the zoom of a stand-in MapView, without animation.
package com.sydedex.mapapi;

public class MapController
{

    MapController(MapView mapview)
    {
        mapView = mapview;
    }

    public void animateTo(GeoPoint geopoint)
    {
        mapView.moveTo(geopoint, mapView.getZoomLevel());
    }

    public void setCenter(GeoPoint geopoint)
    {
        mapView.moveTo(geopoint, mapView.getZoomLevel());
    }

    public void setZoom(int i)
    {
        mapView.moveTo(mapView.getMapCenter(), i);
    }

    public void zoomIn()
    {
        mapView.moveTo(mapView.getMapCenter(), mapView.getZoomLevel() + 1);
    }

    private final MapView mapView;
}
