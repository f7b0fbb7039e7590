// Stand-in for an internal of the bundled map SDK that the tree lacks: what ZoomPathAnimator
// reports each intermediate point and the end of its path to.
package com.sydedex.mapapi;

interface PointCallback
{

    public abstract void onPointUpdate(GeoPoint geopoint);

    public abstract void onComplete();
}
