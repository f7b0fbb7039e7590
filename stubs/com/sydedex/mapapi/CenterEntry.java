// Stand-in for an internal of the bundled map SDK that the tree lacks: a map centre and its zoom
// level as GlobalStore queues them.
package com.sydedex.mapapi;

final class CenterEntry
{

    CenterEntry(GeoPoint geopoint, int i)
    {
        point = geopoint;
        level = i;
    }

    final GeoPoint point;
    final int level;
}
