/*
 * Click handler that, for a message whose maxTry is 1, zeroes lastTry and maxTry, saves it with
 * ChatManager.updateConversation and sends what 291001 carrying the message to uiHandler.
 */
package com.huawei.hotalk.ui.chat.groupChat;

import android.view.View;

import com.huawei.hotalk.logic.broadcast.ChatManager;
import com.huawei.hotalk.logic.model.OutboxMessage;

final class ClearUnreadFlagListener implements View.OnClickListener {
    private GroupChatActivity activity;
    private final OutboxMessage message;

    ClearUnreadFlagListener(GroupChatActivity activity, OutboxMessage message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void onClick(View v) {
        // With maxTry at 0 or any value other than 1, the click is ignored and nothing is saved or
        // posted.
        if (1 == this.message.maxTry) {
            this.message.lastTry = 0;
            this.message.maxTry = 0;
            ChatManager.getInstance(this.activity.getApplicationContext()).updateConversation(this.message);
            this.activity.uiHandler.sendMessage(this.activity.uiHandler.obtainMessage(291001, this.message));
        }
    }
}
