package com.huawei.hotalk.ui.chat.broadcastChat;

import android.content.DialogInterface;

import com.solnora.R;
import com.huawei.hotalk.logic.broadcast.ChatManager;
import com.huawei.hotalk.logic.mms.MmsStore;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.logic.sms.SmsFacade;

import java.util.Iterator;

/**
 * Confirms deleting chat messages, then leaves edit mode and resets the selected count to 0.
 */
final class DeleteConfirmClickListener implements DialogInterface.OnClickListener {
    private BroadcastChatActivity activity;

    DeleteConfirmClickListener(BroadcastChatActivity broadcastChatActivity) {
        this.activity = broadcastChatActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Selected messages are deleted through the stores; otherwise pendingDeletes is handed to
        // ChatManager.
        if ((this.activity.selectedMessage != null && this.activity.selectedMessage.selected) || this.activity.multiSelectMode) {
            if (this.activity.selectedMessages != null) {
                this.activity.selectedMessages.size();
                Iterator it = this.activity.selectedMessages.keySet().iterator();
                while (it.hasNext()) {
                    MessageItem messageItem = (MessageItem) this.activity.selectedMessages.get(it.next());
                    // Direction 1 goes to SmsFacade.setFlag and direction 2 to
                    // MmsStore.deleteMessage, both by threadId. Other directions are only removed
                    // from the list.
                    if (messageItem.direction == 1) {
                        SmsFacade.getInstance(this.activity);
                        SmsFacade.setFlag(messageItem.threadId);
                    } else if (messageItem.direction == 2) {
                        MmsStore.getInstance(this.activity);
                        MmsStore.deleteMessage(messageItem.threadId);
                    }
                    this.activity.refreshSelection();
                    ((ChatMessageAdapter) this.activity.adapterRef.get()).removeMessage(messageItem);
                }
            }
        } else {
            // size() is read before the null check, so pendingDeletes must not be null here.
            int size = this.activity.pendingDeletes.size();
            if (this.activity.pendingDeletes != null && size > 0) {
                ChatManager.getInstance(this.activity).replaceConversationMap(this.activity.pendingDeletes);
                Iterator it2 = this.activity.pendingDeletes.keySet().iterator();
                while (it2.hasNext()) {
                    MessageItem messageItem2 = (MessageItem) this.activity.pendingDeletes.get(it2.next());
                    this.activity.refreshSelection();
                    ((ChatMessageAdapter) this.activity.adapterRef.get()).removeMessage(messageItem2);
                }
            }
        }
        // After removal, the latest-message marker and the list contents are refreshed before the
        // adapter is notified.
        this.activity.refreshSelection();
        ((ChatMessageAdapter) this.activity.adapterRef.get()).refreshLatestMessage();
        BroadcastChatActivity.refreshMessages(this.activity, this.activity.messages);
        ((ChatMessageAdapter) this.activity.adapterRef.get()).notifyDataSetChanged();
        if (this.activity.selectedMessages != null) {
            this.activity.selectedMessages.clear();
        }
        // Cleared without a null check, so pendingDeletes must be non-null.
        this.activity.pendingDeletes.clear();
        this.activity.selectedCountView.setText("0");
        this.activity.selectedCountView.setTextColor(this.activity.getResources().getColor(R.color.delete_statr_color));
        // Restores the normal toolbar and list dividers.
        this.activity.bottomBar.setVisibility(0);
        this.activity.editButton.setVisibility(0);
        this.activity.cancelButton.setVisibility(8);
        BroadcastChatActivity.resetDeleteMode(this.activity);
        this.activity.messageListView.setDividerHeight(0);
    }
}
