package com.huawei.hotalk.ui.chat.singleChat;

import android.os.Handler;
import android.os.Message;
import android.view.View;

/**
 * Switches the typing indicator on (what 1) or off (what 2) and, when the list was last left at
 * the bottom, asks messageHandler to handle 110.
 */
final class ActivityBarHandler extends Handler {
    private SingleChatActivity activity;

    ActivityBarHandler(SingleChatActivity chatActivity) {
        super();
        activity = chatActivity;
    }

    @Override
    public final void handleMessage(Message msg) {
        if (msg != null) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 1:
                // Starts the frame cycle only on a hidden-to-visible change; each frame schedules
                // the next, so a second start would run two cycles at once.
                if (this.activity.footerView != null && this.activity.footerView.getVisibility() != View.VISIBLE) {
                    this.activity.footerView.setVisibility(View.VISIBLE);
                    this.activity.typingHandler.sendEmptyMessage(1);
                }
                if (this.activity.isListAtBottom) {
                    this.activity.messageHandler.sendMessage(this.activity.messageHandler.obtainMessage(110));
                    break;
                }
                break;
            case 2:
                // The row is made INVISIBLE, so it keeps its space while hidden.
                if (!(this.activity.footerView == null || View.INVISIBLE == this.activity.footerView.getVisibility())) {
                    this.activity.footerView.setVisibility(View.INVISIBLE);
                }
                if (this.activity.isListAtBottom) {
                    this.activity.messageHandler.sendMessage(this.activity.messageHandler.obtainMessage(110));
                    break;
                }
                break;
            }
        }
    }
}
