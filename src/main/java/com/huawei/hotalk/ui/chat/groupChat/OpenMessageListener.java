/*
 * Click handler bound to one message that opens it by calling the activity's openMessage with that
 * message, whatever view fired the click.
 */
package com.huawei.hotalk.ui.chat.groupChat;

import android.view.View;

import com.huawei.hotalk.logic.model.OutboxMessage;

final class OpenMessageListener implements View.OnClickListener {
    private GroupChatActivity activity;
    private final OutboxMessage message;

    OpenMessageListener(GroupChatActivity activity, OutboxMessage message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void onClick(View view) {
        this.activity.openMessage(this.message);
    }
}
