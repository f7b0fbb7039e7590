/*
 * Confirm handler for clearing a broadcast chat. It empties the in-memory adapter list, deletes
 * the stored messages for the broadcast and blanks the chat's snippet. For a positive position it
 * also calls markRead and deleteThread through SmsFacade and MmsHelper. It then saves the chat
 * through ChatListManager and sends an empty message (5, 8801) through HandlerRegistry.
 */
package com.huawei.hotalk.ui.chat.broadcastChat;

import android.content.Context;
import android.content.DialogInterface;

import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.logic.broadcast.BroadcastChatManager;
import com.huawei.hotalk.logic.chat2.ChatListManager;
import com.huawei.hotalk.logic.mms.MmsHelper;
import com.huawei.hotalk.logic.sms.SmsFacade;

final class ClearChatConfirmListener implements DialogInterface.OnClickListener {
    private BroadcastChatActivity activity;

    ClearChatConfirmListener(BroadcastChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        // ensureAdapter runs first because adapterRef.get() is then used without a null check.
        this.activity.ensureAdapter();
        ChatMessageAdapter adapter = (ChatMessageAdapter) this.activity.adapterRef.get();
        if (adapter.messages != null) {
            adapter.messages.clear();
        }
        ((ChatMessageAdapter) this.activity.adapterRef.get()).notifyDataSetChanged();
        // A null or whitespace-only broadcastId skips the stored delete, but the on-screen list is
        // still cleared.
        if (this.activity.broadcastId != null && !"".equals(this.activity.broadcastId.trim())) {
            BroadcastChatManager.getInstance(this.activity.appContext).deleteAllMessages(this.activity.broadcastId);
        }
        if (this.activity.currentChat != null) {
            this.activity.currentChat.snippet = "";
            // position is passed as the thread ID to markRead and deleteThread; zero or -1 skips
            // both calls.
            if (this.activity.currentChat.position > 0) {
                Context applicationContext = this.activity.getApplicationContext();
                SmsFacade.getInstance(applicationContext);
                SmsFacade.markRead(this.activity.currentChat.position);
                MmsHelper.initialize(this.activity.getApplicationContext());
                MmsHelper.deleteThread(this.activity.currentChat.position);
            }
            // When fromMmsDb is false, count is zeroed and position set to -1, so a second clear
            // skips the thread delete.
            if (!this.activity.fromMmsDb) {
                this.activity.currentChat.count = 0;
                this.activity.currentChat.position = -1;
            }
        }
        // Runs whether or not currentChat is null.
        ChatListManager.getInstance(this.activity.getApplicationContext()).updateChat(this.activity.currentChat);
        HandlerRegistry.sendEmpty(5, 8801);
    }
}
