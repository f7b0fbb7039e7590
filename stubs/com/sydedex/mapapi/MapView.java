// Stand-in for com.sydedex.mapapi.MapView (part of the bundled map SDK that the tree lacks): a
// plain view with no tiles. It keeps its centre, zoom and overlays, draws the overlays on a plain
// background, places its child views at their points, and offers touches and taps to the
// overlays.
package com.sydedex.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup
{

    public static class LayoutParams extends ViewGroup.LayoutParams
    {

        public LayoutParams(int width, int height, GeoPoint geopoint, int i)
        {
            super(width, height);
            point = geopoint;
            alignment = i;
        }

        public GeoPoint point;
        public int x;
        public int y;
        public int alignment;
    }

    public MapView(Context context, AttributeSet attributeset)
    {
        super(context, attributeset);
        overlays = new ArrayList();
        controller = new MapController(this);
        projection = new Projection(this);
        center = new GeoPoint(0, 0, (byte)0);
        zoomLevel = MIN_ZOOM;
        setWillNotDraw(false);
    }

    public MapController getController()
    {
        return controller;
    }

    public Projection getProjection()
    {
        return projection;
    }

    public GeoPoint getMapCenter()
    {
        return center;
    }

    public int getZoomLevel()
    {
        return zoomLevel;
    }

    /**
     * The plain background always covers the centre.
     */
    public boolean canCoverCenter()
    {
        return true;
    }

    /**
     * The world is 2^(zoom + 7) pixels wide.
     */
    public int getLongitudeSpan()
    {
        return (int)(((long)getWidth() * 360000000L) >> (zoomLevel + 7));
    }

    public List getOverlays()
    {
        return overlays;
    }

    // Projection shifts by 18 - zoom, so the zoom stays within 1..18.
    final void moveTo(GeoPoint geopoint, int i)
    {
        center = geopoint;
        zoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, i));
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    /**
     * A child sits at its point (or the top left corner without one), moved by x and y, aligned
     * by its gravity.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        Point anchor = new Point();
        for(int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            if(child.getVisibility() == View.GONE || !(child.getLayoutParams() instanceof LayoutParams))
                continue;
            LayoutParams params = (LayoutParams)child.getLayoutParams();
            if(params.point != null)
                projection.toPixels(params.point, anchor);
            else
                anchor.set(0, 0);
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            int left = anchor.x + params.x;
            int top = anchor.y + params.y;
            switch(params.alignment & Gravity.HORIZONTAL_GRAVITY_MASK)
            {
            case Gravity.CENTER_HORIZONTAL:
                left -= width / 2;
                break;

            case Gravity.RIGHT:
                left -= width;
                break;
            }
            switch(params.alignment & Gravity.VERTICAL_GRAVITY_MASK)
            {
            case Gravity.CENTER_VERTICAL:
                top -= height / 2;
                break;

            case Gravity.BOTTOM:
                top -= height;
                break;
            }
            child.layout(left, top, left + width, top + height);
        }

    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        canvas.drawColor(MAP_COLOR);
        for(int i = 0; i < overlays.size(); i++)
            ((Overlay)overlays.get(i)).draw(canvas, this, false);

    }

    @Override
    public boolean onTouchEvent(MotionEvent motionevent)
    {
        for(int i = overlays.size() - 1; i >= 0; i--)
            if(((Overlay)overlays.get(i)).onTouchEvent(motionevent, this))
                return true;

        switch(motionevent.getAction() & MotionEvent.ACTION_MASK)
        {
        case MotionEvent.ACTION_DOWN:
            downX = motionevent.getX();
            downY = motionevent.getY();
            tapping = true;
            break;

        case MotionEvent.ACTION_MOVE:
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if(Math.abs(motionevent.getX() - downX) > (float)slop || Math.abs(motionevent.getY() - downY) > (float)slop)
                tapping = false;
            break;

        case MotionEvent.ACTION_UP:
            if(!tapping)
                break;
            tapping = false;
            GeoPoint geopoint = projection.fromPixels((int)motionevent.getX(), (int)motionevent.getY());
            for(int j = overlays.size() - 1; j >= 0; j--)
                if(((Overlay)overlays.get(j)).onTap(geopoint, this))
                    break;

            break;
        }
        return true;
    }

    private static final int MIN_ZOOM = 1;
    private static final int MAX_ZOOM = 18;
    private static final int MAP_COLOR = 0xFFE9E5DC;
    private final List overlays;
    private final MapController controller;
    private final Projection projection;
    private GeoPoint center;
    private int zoomLevel;
    private float downX;
    private float downY;
    private boolean tapping;
}
