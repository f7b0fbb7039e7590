/*
 * Click handler that hands its stored outbox message to the activity's resendMessage, with no
 * checks of its own and no use of the clicked view.
 */
package com.huawei.hotalk.ui.chat.groupChat;

import android.view.View;

import com.huawei.hotalk.logic.model.OutboxMessage;

final class ResendMessageListener implements View.OnClickListener {
    private GroupChatActivity activity;
    private final OutboxMessage message;

    ResendMessageListener(GroupChatActivity groupChatActivity, OutboxMessage message) {
        this.activity = groupChatActivity;
        this.message = message;
    }

    @Override
    public final void onClick(View view) {
        this.activity.resendMessage(this.message);
    }
}
