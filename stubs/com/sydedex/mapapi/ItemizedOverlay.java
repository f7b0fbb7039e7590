// Stand-in for com.sydedex.mapapi.ItemizedOverlay (part of the bundled map SDK that the tree
// lacks): an overlay that draws the marker at each of its items, reports focus changes and finds
// the item under a tap. Its hooks keep the short names the callers use: b(Drawable) centres the
// marker, a() reads the items again, a(int) makes item i, b(int) is the tap on item i.
package com.sydedex.mapapi;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay extends Overlay
{

    public static interface OnFocusChangeListener
    {
        public abstract void onFocusChanged(ItemizedOverlay itemizedoverlay, OverlayItem overlayitem);
    }

    public ItemizedOverlay(Drawable drawable)
    {
        marker = drawable;
    }

    protected static Drawable b(Drawable drawable)
    {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        drawable.setBounds(-width / 2, -height / 2, width - width / 2, height - height / 2);
        return drawable;
    }

    protected abstract OverlayItem a(int i);

    public abstract int size();

    protected final void a()
    {
        items.clear();
        int count = size();
        for(int i = 0; i < count; i++)
            items.add(a(i));

    }

    protected boolean b(int i)
    {
        return true;
    }

    public void setFocus(OverlayItem overlayitem)
    {
        if(overlayitem == focus)
            return;
        focus = overlayitem;
        if(focusChangeListener != null)
            focusChangeListener.onFocusChanged(this, overlayitem);
    }

    public void setOnFocusChangeListener(OnFocusChangeListener onfocuschangelistener)
    {
        focusChangeListener = onfocuschangelistener;
    }

    @Override
    public boolean onTap(GeoPoint geopoint, MapView mapview)
    {
        Projection projection = mapview.getProjection();
        Point tapped = projection.toPixels(geopoint, null);
        Rect bounds = marker.getBounds();
        for(int i = items.size() - 1; i >= 0; i--)
        {
            OverlayItem overlayitem = (OverlayItem)items.get(i);
            Point itemPixel = projection.toPixels(overlayitem.getPoint(), null);
            if(bounds.contains(tapped.x - itemPixel.x, tapped.y - itemPixel.y))
            {
                setFocus(overlayitem);
                return b(i);
            }
        }

        return false;
    }

    @Override
    public void draw(Canvas canvas, MapView mapview, boolean shadow)
    {
        Point pixel = new Point();
        for(int i = 0; i < items.size(); i++)
        {
            mapview.getProjection().toPixels(((OverlayItem)items.get(i)).getPoint(), pixel);
            canvas.save();
            canvas.translate(pixel.x, pixel.y);
            marker.draw(canvas);
            canvas.restore();
        }

    }

    private final Drawable marker;
    private final List items = new ArrayList();
    private OverlayItem focus;
    private OnFocusChangeListener focusChangeListener;
}
