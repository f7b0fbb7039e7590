/*
 * Passes a click on a message view to GroupChatActivity.onMessageClick with the message bound at
 * construction, so each view carries its own listener instance.
 */
package com.huawei.hotalk.ui.chat.groupChat;

import android.view.View;

import com.huawei.hotalk.logic.model.OutboxMessage;

final class MessageClickListener implements View.OnClickListener {
    private final OutboxMessage message;
    private GroupChatActivity activity;

    MessageClickListener(GroupChatActivity activity, OutboxMessage message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void onClick(View view) {
        activity.onMessageClick(message);
    }
}
