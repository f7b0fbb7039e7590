package com.huawei.hotalk.ui.chat.singleChat;

import android.view.MotionEvent;
import android.view.View;

final class InputTouchListener implements View.OnTouchListener {
    private SingleChatActivity activity;

    InputTouchListener(SingleChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            // Message 1111 is posted 100 ms after the finger lifts.
            // Returning false leaves the touch to the view.
            case MotionEvent.ACTION_UP:
                this.activity.inputHandler.sendEmptyMessageDelayed(1111, 100);
                return false;
            default:
                return false;
        }
    }
}
