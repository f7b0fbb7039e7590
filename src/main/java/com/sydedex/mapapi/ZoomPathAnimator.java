/*
 * Moves a point from start to end in level-17 pixel space, reporting each intermediate position
 * through PointCallback and calling onComplete once the animator finishes. Per-axis step sizes
 * start at a seventh of the distance and grow on each step by stepCount * (stepCount + 1), and
 * clampStep stops each axis exactly at its target. Once isRunning turns false, onStep snaps
 * straight to the end point.
 */
package com.sydedex.mapapi;

final class ZoomPathAnimator extends TimedAnimator
{

    public ZoomPathAnimator(GeoPoint start, GeoPoint end, PointCallback pointcallback)
    {
        super(500, 10);
        startPoint = start;
        endPoint = end;
        int i = startPoint.getX();
        curX = i;
        int j = startPoint.getY();
        curY = j;
        callback = pointcallback;
        // Distances are absolute values; clampStep chooses the direction by comparing current with
        // target.
        distX = Math.abs(end.getX() - startPoint.getX());
        int k = end.getY();
        int l = startPoint.getY();
        int i1 = Math.abs(k - l);
        distY = i1;
        divisor = 7;
        // For example, a horizontal distance of 700 gives an initial stepX of 100.
        int j1 = distX / divisor;
        stepX = j1;
        int k1 = distY / divisor;
        stepY = k1;
    }

    /**
     * Moves current toward target by step. If the move would reach or pass target, it snaps to
     * target and resets stepCount to 0, whichever axis arrives.
     */
    private int clampStep(int current, int target, int step)
    {
        if(target > current)
        {
            int moved = current + step;
            if(moved < target)
            {
                current = moved;
            } else
            {
                stepCount = 0;
                current = target;
            }
        } else
        {
            int moved = current - step;
            if(moved > target)
            {
                current = moved;
            } else
            {
                stepCount = 0;
                current = target;
            }
        }
        return current;
    }

    @Override
    protected final void onStep()
    {
        int endX = endPoint.getX();
        int endY = endPoint.getY();
        boolean stillRunning = isRunning();
        if(!stillRunning)
        {
            // Snapping guarantees that the last reported point is exactly the end point, however
            // far the steps had gone.
            curX = endX;
            curY = endY;
            PointCallback pointcallback = callback;
            int k = curY;
            int l = curX;
            // Builds the point through the pixel constructor, so its lat/lon are derived from curX
            // and curY.
            GeoPoint geopoint = new GeoPoint(k, l);
            pointcallback.onPointUpdate(geopoint);
        } else
        {
            // Worked example: starting from stepX = 100, the growth adds 1*2, 2*3 and 3*4, giving
            // moves of 102, 108 and 120. stepCount is shared by both axes, so when clampStep
            // resets it on one axis's arrival, growth restarts for the other axis too.
            int i1 = stepCount;
            stepCount = i1 + 1;
            int j1 = stepX;
            int k1 = stepCount;
            int l1 = stepCount;
            int i2 = 1 + l1;
            int j2 = k1 * i2;
            int k2 = j1 + j2;
            stepX = k2;
            int l2 = stepY;
            int i3 = stepCount;
            int j3 = stepCount;
            int k3 = 1 + j3;
            int l3 = i3 * k3;
            int i4 = l2 + l3;
            stepY = i4;
            int j4 = curX;
            int k4 = stepX;
            // Each axis is clamped separately, so one axis can sit on its target while the other
            // is still moving.
            int l4 = clampStep(j4, endX, k4);
            curX = l4;
            int i5 = curY;
            int j5 = stepY;
            int k5 = clampStep(i5, endY, j5);
            curY = k5;
            PointCallback pointcallback1 = callback;
            int l5 = curY;
            int i6 = curX;
            GeoPoint geopoint1 = new GeoPoint(l5, i6);
            pointcallback1.onPointUpdate(geopoint1);
        }
    }

    @Override
    protected final void onFinish()
    {
        callback.onComplete();
    }

    private int distX;
    private int distY;
    private GeoPoint endPoint;
    private int stepCount;
    private GeoPoint startPoint;
    private int curX;
    private int curY;
    /**
     * Fixed at 7; it only sets the initial step as a fraction of each distance.
     */
    private int divisor;
    private PointCallback callback;
    private int stepX;
    private int stepY;
}
