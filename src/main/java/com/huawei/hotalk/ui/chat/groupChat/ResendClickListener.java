/*
 * Click handler bound to one outbox message that resends it by passing it to the activity's
 * resendMessage, whichever view was clicked.
 */
package com.huawei.hotalk.ui.chat.groupChat;

import android.view.View;

import com.huawei.hotalk.logic.model.OutboxMessage;

final class ResendClickListener implements View.OnClickListener {
    private GroupChatActivity activity;
    private final OutboxMessage message;

    ResendClickListener(GroupChatActivity activity, OutboxMessage message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void onClick(View v) {
        activity.resendMessage(this.message);
    }
}
