/*
 * Lets the activity react after a finger leaves the view it is attached to, without taking the
 * touch away from that view. The work is delayed rather than done in onTouch.
 */
package com.huawei.hotalk.ui.chat.broadcastChat;

import android.view.MotionEvent;
import android.view.View;

final class ActionUpTouchListener implements View.OnTouchListener {
    private BroadcastChatActivity activity;

    ActionUpTouchListener(BroadcastChatActivity broadcastChatActivity) {
        this.activity = broadcastChatActivity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // On ACTION_UP, posts 1111 after 100 ms. Returning false lets the view still handle
        // the event.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_UP:
                this.activity.levelIndicatorHandler.sendEmptyMessageDelayed(1111, 100L);
                break;
            default:
                break;
        }
        return false;
    }
}
