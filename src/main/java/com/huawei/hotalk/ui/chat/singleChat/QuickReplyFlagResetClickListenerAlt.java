/*
 * Click handler that sets the given message's priority and slot to 0 whenever its slot equals 1.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import android.view.View;

import com.huawei.hotalk.logic.model.MessageItem;

final class QuickReplyFlagResetClickListenerAlt implements View.OnClickListener {
    private QuickReplyActivity activity;
    private final MessageItem chatMessage;

    QuickReplyFlagResetClickListenerAlt(QuickReplyActivity activity, MessageItem chatMessage) {
        this.activity = activity;
        this.chatMessage = chatMessage;
    }

    @Override
    public final void onClick(View v) {
        // Only slot 1 triggers the reset, so a message already at slot 0 is unaffected by repeated
        // clicks.
        if (1 == this.chatMessage.slot) {
            this.chatMessage.priority = 0;
            this.chatMessage.slot = 0;
        }
    }
}
