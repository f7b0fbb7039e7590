/*
 * Handles the delayed messages that PinItemOverlay posts to its drop handler. Code 1001 reveals
 * the pin view and starts the drop through showPin. Code 1002 sets the landed image and passes
 * code 10009 to the activity handler.
 */
package com.huawei.hotalk.ui.chat.position.pin;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.solnora.R;

final class OverlayHandler extends Handler
{
    private PinItemOverlay overlay;

    OverlayHandler(PinItemOverlay overlay)
    {
        super();
        this.overlay = overlay;
    }

    @Override
    public final void handleMessage(Message msg)
    {
        super.handleMessage(msg);

        switch (msg.what)
        {
        case 1001: // 显示地图钉并落下
            overlay.pinView.setVisibility(View.VISIBLE);
            overlay.showPin();
            break;
        case 1002: // 地图钉落地
            // Landed pin is blue while auto-locating and red otherwise, the same choice showPin
            // makes for the falling image.
            if (overlay.activity.autoLocate)
            {
                overlay.activity.pinButton.setBackgroundResource(R.drawable.falled_blue_pin);
            }
            else
            {
                overlay.activity.pinButton.setBackgroundResource(R.drawable.falled_red_pin);
            }
            overlay.activityHandler.sendEmptyMessage(10009);
            break;
        }
    }
}
