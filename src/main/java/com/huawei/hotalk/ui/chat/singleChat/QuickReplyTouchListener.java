package com.huawei.hotalk.ui.chat.singleChat;

import android.view.MotionEvent;
import android.view.View;

/**
 * Asks the refresh handler to update the page dots shortly after a touch ends.
 */
final class QuickReplyTouchListener implements View.OnTouchListener {
    private QuickReplyActivity activity;

    QuickReplyTouchListener(QuickReplyActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            // Up falls through to return false, so the touch still reaches
            // the view's own handling.
            case MotionEvent.ACTION_UP:
                this.activity.secondaryHandler.sendEmptyMessageDelayed(1112, 100L);
            default:
                return false;
        }
    }
}
