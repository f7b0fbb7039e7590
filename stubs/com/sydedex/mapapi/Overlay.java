// Stand-in for com.sydedex.mapapi.Overlay (part of the bundled map SDK that the tree lacks):
// something the stand-in MapView draws over its background and offers touches and taps to.
package com.sydedex.mapapi;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay
{

    public void draw(Canvas canvas, MapView mapview, boolean shadow)
    {
    }

    public boolean onTouchEvent(MotionEvent motionevent, MapView mapview)
    {
        return false;
    }

    public boolean onTap(GeoPoint geopoint, MapView mapview)
    {
        return false;
    }
}
