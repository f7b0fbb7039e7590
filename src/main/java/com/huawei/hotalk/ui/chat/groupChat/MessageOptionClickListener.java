/*
 * Passes a click on a message's option view to GroupChatActivity.onMessageClick with the message
 * fixed at construction.
 */
package com.huawei.hotalk.ui.chat.groupChat;

import android.view.View;

import com.huawei.hotalk.logic.model.OutboxMessage;

final class MessageOptionClickListener implements View.OnClickListener {
    private final OutboxMessage message;
    private GroupChatActivity activity;

    MessageOptionClickListener(GroupChatActivity activity, OutboxMessage message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void onClick(View view) {
        activity.onMessageClick(message);
    }
}
