/*
 * Drives the drag of the pin button after a long press, using PinOverlay's shared fields. Touch
 * down records the pin's screen spot and the grab point. Each move sends code 1002 to redraw the
 * pin at the new raw offsets. On release the pin either goes back to its old place (code 1003) or
 * drops from dropDistance and reports code 1004 when the drop ends.
 */
package com.huawei.hotalk.ui.chat.position.pin;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;

import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;

final class PinTouchListener implements View.OnTouchListener
{
    private PinOverlay overlay;

    PinTouchListener(PinOverlay overlay)
    {
        this.overlay = overlay;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event)
    {
        switch (event.getAction() & 0xff)
        {
        case MotionEvent.ACTION_DOWN:
            // 长按后可以拖动
            if (overlay.pinIdle)
            {
                // Runs on every touch down while idle, before the long click fires, so the offsets
                // are ready when code 1002 lifts the pin. With rawY 500 and dropDistance 120, the
                // pin is placed at y 380.
                overlay.pinView.getLocationOnScreen(overlay.screenLocation);
                overlay.touchOffsetY = event.getY();
                overlay.touchOffsetX = event.getX();
                // Measures X from the button's centre, so the pin stays centred under the finger
                // horizontally.
                overlay.touchOffsetX -= overlay.pinButton.getWidth() / 2;
                overlay.rawOffsetX = event.getRawX() - overlay.touchOffsetX;
                overlay.rawOffsetY = event.getRawY() - overlay.dropDistance;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            // 拖动地图钉
            if (overlay.pinMoving)
            {
                // The first real move ends the idle state, so a later touch down will not reset
                // the offsets mid-drag.
                overlay.pinIdle = false;
                overlay.rawOffsetX = event.getRawX() - overlay.touchOffsetX;
                overlay.rawOffsetY = event.getRawY() - overlay.dropDistance;

                overlay.handler.sendEmptyMessage(1002); // 地图钉移动
            }
            break;
        case MotionEvent.ACTION_UP:
            // 地图钉跟随
            if (overlay.pinMoving)
            {
                int[] nowLocation = new int[2];
                // If the pin's screen position, after correcting for where inside the button the
                // finger now is, matches touch down, the drag is treated as a release without
                // moving.
                overlay.pinView.getLocationOnScreen(nowLocation);
                // 拖动后没有移动就放手
                if (nowLocation[0] == overlay.screenLocation[0]
                        && nowLocation[1] + event.getY() == overlay.screenLocation[1] + overlay.touchOffsetY)
                {
                    overlay.pinMoving = false;
                    overlay.pinIdle = true;
                    overlay.handler.sendEmptyMessage(1003); // 地图钉回原位

                }
                else
                {
                    // 长按触摸地图或移动地图钉
                    overlay.activityHandler.sendEmptyMessage(11012);
                    overlay.activity.setPopupVisibility(View.GONE);
                    overlay.pinButton.setBackgroundResource(R.drawable.falling_blue_pin);
                    overlay.moveAnimation = new TranslateAnimation(0, 0, -overlay.dropDistance, 0);
                    // With dropDistance 120 on an 800-pixel screen, 900 * 120 / 800 gives 135 ms.
                    int time = (int) (overlay.baseDuration * overlay.dropDistance / GlobalState.screenHeight);
                    overlay.moveAnimation.setDuration(time);
                    overlay.pinView.startAnimation(overlay.moveAnimation);
                    overlay.handler.sendEmptyMessageDelayed(1004, time); // 落下动画完毕
                    overlay.pinMoving = false;
                    overlay.pinIdle = true;
                }
            }
            break;
        }
        // Returning false lets the button's own touch handling go on, which is what detects the
        // long click.
        return false;
    }

}
