/*
 * Click handler that acts only when the message's maxTry is 1. It then resets lastTry and maxTry
 * to 0, stores the change through ChatManager.updateConversation and posts what 291001 with the
 * message to the activity's handler.
 */
package com.huawei.hotalk.ui.chat.groupChat;

import android.view.View;

import com.huawei.hotalk.logic.broadcast.ChatManager;
import com.huawei.hotalk.logic.model.OutboxMessage;

final class ClearPendingFlagListener implements View.OnClickListener {
    private GroupChatActivity activity;
    private final OutboxMessage message;

    ClearPendingFlagListener(GroupChatActivity activity, OutboxMessage message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void onClick(View v) {
        // Any other maxTry value makes the click do nothing.
        if (1 == this.message.maxTry) {
            this.message.lastTry = 0;
            this.message.maxTry = 0;
            ChatManager.getInstance(this.activity.getApplicationContext()).updateConversation(this.message);
            this.activity.uiHandler.sendMessage(this.activity.uiHandler.obtainMessage(291001, this.message));
        }
    }
}
