/*
 * Keeps a list of map items and handles focus on them by flying the map and a separate pin view to
 * the tapped item, then dropping the pin there. A focus change hides the pin, moves its layout
 * point and posts code 1001 to an OverlayHandler after 500 ms. That handler shows the pin and
 * calls showPin, which animates the fall and posts code 1002 once it ends. drawing reads the
 * activity's autoLocate, displayGeoPoint, accuracyScale and savedPoint fields. In auto-locate mode
 * it paints an accuracy circle under the items. Otherwise it paints a bitmap over the saved point.
 */
package com.huawei.hotalk.ui.chat.position.pin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.lorvitro.android.util.log.Logger;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.ui.chat.position.SolnoraMapActivity;

import java.util.ArrayList;
import java.util.List;

public final class PinItemOverlay extends ItemizedOverlay implements View.OnClickListener, ItemizedOverlay.OnFocusChangeListener
{
    private final String tag = "MyItemizedOverlay";

    /**
     * Backing list for createItem and size; each change must be followed by populate so the base
     * overlay picks it up.
     */
    private List items = new ArrayList(); // item列表
    private GeoPoint selectedPoint = null;
    /**
     * Only used to derive the drop duration: 1500 / 2 gives 750 ms.
     */
    private int radius = 1500;

    private final int msgShow = 1001; // 地图钉落下
    private final int msgShowPin = 1002; // 地图钉落地
    private final int msgRemove = 10009;
    private Bitmap pinBitmap = null; // 实点图标
    private Animation dropAnimation;

    private MapView mapView;
    private MapController mapController;
    Handler activityHandler;
    View pinView;
    SolnoraMapActivity activity;

    public PinItemOverlay(Drawable drawable, Context context, MapView mapView, MapController mapController, View pinView, Handler activityHandler)
    {
        // boundCenter anchors the marker drawable at its centre on the item's point.
        super(boundCenter(drawable));
        this.activity = (SolnoraMapActivity) context;
        setOnFocusChangeListener(this);
        this.mapView = mapView;
        this.activityHandler = activityHandler;
        this.mapController = mapController;
        this.pinView = pinView;
        this.pinBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.map_zi);
    }

    /**
     * Field initializers run before the constructor body, so the handler exists before any focus
     * change can post to it.
     */
    private Handler dropHandler = new OverlayHandler(this);

    public final void removeFirstItem()
    {
        // Throws IndexOutOfBoundsException on an empty list.
        items.remove(0);
        populate();
    }

    public final void addItem(OverlayItem item)
    {
        items.add(item);
        populate();
    }

    public final void showPin()
    {
        // The activity's isActive flag allows one animated drop and is cleared here. While it is
        // false, the landing message is sent at once and the pin does not fall.
        if (activity.isActive)
        {
            activity.isActive = false;
        }
        else
        {
            dropHandler.sendEmptyMessage(msgShowPin);
            return;
        }
        if (activity.autoLocate)
        {
            activity.pinButton.setBackgroundResource(R.drawable.falling_blue_pin);
        }
        else
        {
            activity.pinButton.setBackgroundResource(R.drawable.falling_red_pin);
        }

        // start falling down.
        dropAnimation = new TranslateAnimation(0, 0, -GlobalState.screenHeight / 2, 0);
        int time = radius / 2;
        dropAnimation.setDuration(time);
        pinView.startAnimation(dropAnimation);
        // The landing message is timed to match the animation length, so the landed image appears
        // as the fall ends.
        dropHandler.sendEmptyMessageDelayed(msgShowPin, time);
    }

    @Override
    protected final OverlayItem createItem(int i)
    {
        return (OverlayItem) items.get(i);
    }

    @Override
    public final void draw(Canvas canvas, MapView mapView, boolean shadow)
    {
        if (activity.autoLocate)
        {
            // The filled circle has alpha 25 out of 255 and sits under a 1-pixel outline of the
            // same radius, which gives a faint disc with a visible edge.
            if (activity.displayGeoPoint != null)
            {
                Point point = new Point();
                mapView.getProjection().toPixels(activity.displayGeoPoint, point);
                Paint paint = new Paint();
                paint.setColor(0xFF6A94FF);
                paint.setAlpha(25);
                paint.setAntiAlias(true);
                int x = point.x;
                int y = point.y;
                canvas.drawCircle(x, y, activity.accuracyScale, paint);

                paint = new Paint();
                paint.setColor(0xFF728AED);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1);
                paint.setAntiAlias(true);
                canvas.drawCircle(x, y, activity.accuracyScale, paint);
            }
            super.draw(canvas, mapView, false);
        }
        else
        {
            // Here the items are drawn first, so the saved-point bitmap lands on top of them.
            super.draw(canvas, mapView, false);
            if (activity.savedPoint != null)
            {
                Point point = new Point();
                mapView.getProjection().toPixels(activity.savedPoint, point);
                int x = point.x;
                int y = point.y;
                // Offsetting by half the bitmap size centres it on the projected point.
                canvas.drawBitmap(pinBitmap, x - pinBitmap.getWidth() / 2, y - pinBitmap.getHeight() / 2, null);
            }
        }
    }

    @Override
    public final void onClick(View v)
    {
    }

    @Override
    protected final boolean onTap(int i)
    {
        return super.onTap(i);
    }

    @Override
    public final boolean onTap(GeoPoint p, MapView mapView)
    {
        return super.onTap(p, mapView);
    }

    /**
     * 焦点切换
     */
    @Override
    public final void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus)
    {
        // Losing focus (null) is ignored; only a newly focused item moves the pin.
        if (newFocus == null)
        {
            return;
        }
        Logger.log(tag, "MyItemized onFocusChanged");
        try
        {
            // Pending drop, landing and activity messages are cancelled, so an earlier pin drop
            // cannot finish on top of this one.
            dropHandler.removeMessages(msgShow);
            dropHandler.removeMessages(msgShowPin);
            activityHandler.removeMessages(msgRemove);
            activity.setPopupVisibility(View.GONE);
            selectedPoint = newFocus.getPoint();

            // The activity's locatedPoint becomes the focused item, and PinHandler code 1003 later
            // returns the pin there.
            activity.locatedPoint = newFocus.getPoint();
            mapController.animateTo(selectedPoint);

            pinView.setVisibility(View.GONE);
            MapView.LayoutParams layoutParams = ((MapView.LayoutParams) pinView.getLayoutParams());
            layoutParams.point = selectedPoint;
            mapView.updateViewLayout(pinView, layoutParams);
            // The pin stays hidden for 500 ms while the map animates, then OverlayHandler shows
            // and drops it.
            dropHandler.sendEmptyMessageDelayed(msgShow, 500);
        }
        catch (Exception e)
        {
            // Any exception is printed and swallowed, which can leave the pin hidden.
            e.printStackTrace();
        }
    }

    @Override
    public final int size()
    {
        return items.size();
    }
}
