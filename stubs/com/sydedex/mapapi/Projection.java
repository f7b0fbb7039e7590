// Stand-in for com.sydedex.mapapi.Projection (part of the bundled map SDK that the tree lacks):
// converts between points and the stand-in MapView's pixels with the GeoPoint's own Mercator pixel
// coordinates, shifted to the zoom level and offset from the map centre.
package com.sydedex.mapapi;

import android.graphics.Point;

public class Projection
{

    Projection(MapView mapview)
    {
        mapView = mapview;
    }

    public Point toPixels(GeoPoint geopoint, Point point)
    {
        if(point == null)
            point = new Point();
        GeoPoint center = mapView.getMapCenter();
        int zoom = mapView.getZoomLevel();
        point.x = mapView.getWidth() / 2 + (geopoint.xAtZoom(zoom) - center.xAtZoom(zoom));
        point.y = mapView.getHeight() / 2 + (geopoint.yAtZoom(zoom) - center.yAtZoom(zoom));
        return point;
    }

    public GeoPoint fromPixels(int i, int j)
    {
        GeoPoint center = mapView.getMapCenter();
        // One pixel at zoom z is 2^(18 - z) pixels of the deepest level.
        int shift = 18 - mapView.getZoomLevel();
        int x = center.getX() + ((i - mapView.getWidth() / 2) << shift);
        int y = center.getY() + ((j - mapView.getHeight() / 2) << shift);
        // The pixel constructor takes y before x.
        return new GeoPoint(y, x);
    }

    private final MapView mapView;
}
