/*
 * Acts only when the tapped message has maxTry equal to 1. It then clears lastTry and maxTry,
 * saves the message through ChatManager's updateConversation, and posts the same object to the
 * activity's chatHandler as message 291001. Since maxTry is then 0, later taps do nothing.
 */
package com.huawei.hotalk.ui.chat.groupChat;

import android.view.View;

import com.huawei.hotalk.logic.broadcast.ChatManager;
import com.huawei.hotalk.logic.model.OutboxMessage;

final class MarkReadAltClickListener implements View.OnClickListener {
    private final OutboxMessage message;
    private GroupChatActivity activity;
    MarkReadAltClickListener(GroupChatActivity activity, OutboxMessage message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void onClick(View v) {
        if (1 == message.maxTry) {
            message.lastTry = 0;
            message.maxTry = 0;
            ChatManager.getInstance(activity.getApplicationContext()).updateConversation(message);
            activity.chatHandler.sendMessage(activity.chatHandler.obtainMessage(291001, message));
        }
    }
}
