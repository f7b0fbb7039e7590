/*
 * Runs the pin's drag and landing steps on the UI thread for PinOverlay and reads its shared
 * fields directly. PinLongPressListener and PinTouchListener send code 1002 to move the pin to the
 * stored raw offsets. PinTouchListener sends 1003 to put the pin back on the activity's located
 * point, and 1004 once the drop animation ends. Codes 1001 and 1004 both show the landed blue
 * image and forward code 10006 to the activity handler.
 */
package com.huawei.hotalk.ui.chat.position.pin;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.google.android.maps.MapView;
import com.solnora.R;

final class PinHandler extends Handler
{
    private PinOverlay overlay;

    PinHandler(PinOverlay overlay)
    {
        this.overlay = overlay;
    }

    @Override
    public final void handleMessage(Message msg)
    {
        super.handleMessage(msg);

        switch (msg.what)
        {
        case 1002: // 地图钉移动
            MapView.LayoutParams layoutParams = (MapView.LayoutParams) overlay.pinView.getLayoutParams();
            // Turns the stored pixel offsets into a map point, so the pin's layout anchor follows
            // the finger.
            layoutParams.point = overlay.mapView.getProjection().fromPixels((int) overlay.rawOffsetX, (int) overlay.rawOffsetY);
            overlay.mapView.updateViewLayout(overlay.pinView, layoutParams);
            overlay.pinView.setVisibility(View.VISIBLE);
            // The first move after a long press flips pinMoving on, and from then on
            // PinTouchListener treats move and up events as a drag.
            if (overlay.pinIdle)
            {
                overlay.pinMoving = true;
            }
            break;
        case 1003: // 移回原地
            MapView.LayoutParams layoutParams1 = (MapView.LayoutParams) overlay.pinView.getLayoutParams();
            // Compares the E6 integer coordinates exactly, so red shows only when both latitude
            // and longitude match the saved point.
            layoutParams1.point = overlay.activity.locatedPoint; // last geopoint pinned
            overlay.mapView.updateViewLayout(overlay.pinView, layoutParams1);

            // if current location coincide with the last pin then set it red to
            // indicate.
            if (overlay.activity.savedPoint != null
                    && overlay.activity.locatedPoint.getLatitudeE6() == overlay.activity.savedPoint.getLatitudeE6()
                    && overlay.activity.locatedPoint.getLongitudeE6() == overlay.activity.savedPoint.getLongitudeE6())
            {
                overlay.pinButton.setBackgroundResource(R.drawable.falled_red_pin);
            }
            else
            {
                overlay.pinButton.setBackgroundResource(R.drawable.falled_blue_pin);
            }
            overlay.pinView.setVisibility(View.VISIBLE);
            overlay.activity.setPopupVisibility(View.VISIBLE);
            break;

        case 1001:// 地图钉停止动画，着陆
            overlay.pinButton.setBackgroundResource(R.drawable.falled_blue_pin);
            // will handle it in the mapactivity.
            overlay.activityHandler.sendEmptyMessage(10006);
            break;

        case 1004:// 落下动画完毕
            overlay.pinButton.setBackgroundResource(R.drawable.falled_blue_pin);
            overlay.activityHandler.sendEmptyMessage(10006);
            break;
        }
    }
}
