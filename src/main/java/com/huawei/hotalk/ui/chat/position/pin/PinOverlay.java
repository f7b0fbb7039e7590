/*
 * Lets the user place a pin on the map, either by long-pressing the map or by long-pressing and
 * dragging the pin button. Map touches go through onTouchEvent to a GestureDetector. onLongPress
 * moves the pin under the finger and animates a fall. The pin button's touch and long-click
 * listeners update the shared fields pinIdle, pinMoving and the offsets, and PinHandler applies
 * them on the UI thread. Landing is reported to the activity handler as code 10006, and the start
 * of a pin animation as code 11012.
 */
package com.huawei.hotalk.ui.chat.position.pin;

import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;

import com.lorvitro.android.util.log.Logger;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.ui.chat.position.SolnoraMapActivity;

public final class PinOverlay extends Overlay implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener
{
    private final String tag = "LongPressOverlay";
    /**
     * This overlay is its own gesture listener, so long press and double-tap callbacks arrive
     * here.
     */
    private GestureDetector gestureDetector = new GestureDetector(this);

    private int zoomCount = 0; // 缩放计数器

    /**
     * Fall time for a full screen height; shorter falls are scaled down in proportion.
     */
    int baseDuration = 900; // 动画基准时长（毫秒）
    Animation moveAnimation; // 动画
    SolnoraMapActivity activity; // map activity
    private MapController mapController;

    /** Msg type to handle. */
    private final int msgLanded = 1001; // 着陆完毕
    private final int msgShowPin = 1002; // 地图钉移动
    private final int msgReturnPin = 1003; // 地图钉回原位
    private final int msgAnimDone = 1004;// 拖动后落下动画完毕
    private final int msgPinLanded = 10006; // 着陆完毕，通知 activity
    private final int msgHideDone = 11012; // 地图钉动画开始，通知 activity

    /** Pin button binding view. */
    View pinView;
    Button pinButton;
    MapView mapView; // map view binding to pin view

    /** Message handling binding ui stuff. */
    Handler activityHandler; // activity ui handler
    /**
     * pinIdle is set by a long press on the button. pinMoving turns on at the first moved frame
     * and is cleared on finger up.
     */
    boolean pinMoving = false; // is pin being dragged?
    boolean pinIdle = true; // is pin lying idle?
    /**
     * rawOffsetX/Y hold the pin's target screen position. touchOffsetX/Y hold where the button was
     * grabbed, and screenLocation holds the pin's on-screen spot at touch down.
     */
    float rawOffsetX = 0;
    float rawOffsetY = 0;
    float touchOffsetX = 0;
    float touchOffsetY = 0;
    /**
     * Pixels the pin is held above the finger while dragged, and the height it drops from on
     * release.
     */
    float dropDistance = 120;
    int[] screenLocation = new int[2];

    public PinOverlay(SolnoraMapActivity activity, MapView mapView, Handler handler, MapController mapController, View pinView)
    {

        this.activity = activity;
        this.mapView = mapView;
        this.activityHandler = handler;
        this.mapController = mapController;
        this.pinView = pinView;
        this.pinButton = ((Button) this.pinView.findViewById(R.id.map_pin_btn));
        pinButton.setOnTouchListener(touchListener);
        pinButton.setOnLongClickListener(longClickListener);
    }

    Handler handler = new PinHandler(this); // ui handler

    /**
     * 动画
     */
    private final View.OnLongClickListener longClickListener = new PinLongPressListener(this);

    /**
     * 触摸小气泡
     */
    private final View.OnTouchListener touchListener = new PinTouchListener(this);

    @Override
    public final boolean onDown(MotionEvent e)
    {
        return false;
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        return false;
    }

    @Override
    public final void onLongPress(MotionEvent e)
    {
        // Ignores map long presses while the pin is being dragged.
        if (pinMoving)
        {
            return;
        }

        activityHandler.sendEmptyMessage(msgHideDone);
        activity.setPopupVisibility(View.GONE);
        pinButton.setBackgroundResource(R.drawable.falling_blue_pin);

        MapView.LayoutParams layoutParams = ((MapView.LayoutParams) pinView.getLayoutParams());
        // Anchors the pin to the map point under the press.
        layoutParams.point = mapView.getProjection().fromPixels((int) e.getX(), (int) e.getY());
        mapView.updateViewLayout(pinView, layoutParams);

        pinView.setVisibility(View.VISIBLE);
        // start animation.
        moveAnimation = new TranslateAnimation(0, 0, -(e.getY() - pinView.getHeight() / 2), 0);
        // Scales by how far down the press is: at y 400 on an 800-pixel screen, 900 * 0.5 gives
        // 450 ms.
        int time = (int) (baseDuration * (e.getY() / GlobalState.screenHeight));
        moveAnimation.setDuration(time);
        pinView.startAnimation(moveAnimation);
        handler.sendEmptyMessageDelayed(msgLanded, time);
    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        return false;
    }

    @Override
    public final void onShowPress(MotionEvent e)
    {
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent e)
    {
        return false;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent e)
    {
        return false;
    }

    @Override
    public final boolean onDoubleTapEvent(MotionEvent e)
    {
        try
        {
            // The counter is bumped on each double-tap event callback and zooms in on every third
            // one, then resets.
            if (++zoomCount % 3 == 0)
            {
                mapController.zoomIn();
                zoomCount = 0;
            }
            System.gc();
        }
        catch (OutOfMemoryError o)
        {
            o.printStackTrace();
            Logger.log(tag, o.toString());
        }
        catch (Exception ex)
        {
            Logger.log(tag, ex.toString());
        }
        return false;
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent e)
    {
        return false;
    }

    public final boolean onTouchEvent(MotionEvent evt, MapView mapView)
    {
        // Masking with 0xFF removes the pointer index so the action can be compared; lifting the
        // finger ends any drag.
        switch (evt.getAction() & 0xFF)
        {
        case MotionEvent.ACTION_UP:
            pinMoving = false;
            break;
        default:
            break;
        }
        // The gesture detector's result is returned, and every gesture callback here returns
        // false.
        return gestureDetector.onTouchEvent(evt);
    }
}
