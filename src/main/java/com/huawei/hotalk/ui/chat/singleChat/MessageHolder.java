/*
 * Plain holder that pairs a chat message with its list position, created with the owning activity.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import com.huawei.hotalk.logic.model.MessageItem;

final class MessageHolder {
    MessageItem message;
    int         position;
    private SingleChatActivity activity = null;

    MessageHolder(SingleChatActivity singleChatActivity) {
        activity = singleChatActivity;
    }
}
