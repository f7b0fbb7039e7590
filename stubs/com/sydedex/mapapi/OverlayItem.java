// Stand-in for com.sydedex.mapapi.OverlayItem (part of the bundled map SDK that the tree lacks):
// an item at a point; the stand-in map shows no title or snippet.
package com.sydedex.mapapi;

public class OverlayItem
{

    public OverlayItem(GeoPoint geopoint, String title, String snippet)
    {
        point = geopoint;
    }

    public GeoPoint getPoint()
    {
        return point;
    }

    private final GeoPoint point;
}
