/*
 * Keeps a message and its list position together with the activity that created the holder.
 */
package com.huawei.hotalk.ui.chat.groupChat;

import com.huawei.hotalk.logic.model.OutboxMessage;

final class PendingMessageHolder {
    OutboxMessage message;
    int position;
    private GroupChatActivity activity;

    PendingMessageHolder(GroupChatActivity activity) {
        this.activity = activity;
    }
}
