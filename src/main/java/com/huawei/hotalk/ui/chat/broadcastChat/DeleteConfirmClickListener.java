/*
 * Runs when the delete confirmation is accepted: it removes the chosen messages, refreshes the
 * chat list and leaves selection mode. Group chats and chats loaded from the MMS database take
 * their selection from selectedByUri, and every other chat takes it from selectedByDate. In both
 * cases each selected MessageItem is also removed from the ChatMessageAdapter held in adapterRef,
 * with ensureAdapter called before each access.
 */
package com.huawei.hotalk.ui.chat.broadcastChat;

import android.content.DialogInterface;
import android.view.View;

import com.solnora.R;
import com.huawei.hotalk.logic.broadcast.ChatManager;
import com.huawei.hotalk.logic.mms.MmsStore;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.logic.sms.SmsFacade;

import java.util.Iterator;

final class DeleteConfirmClickListener implements DialogInterface.OnClickListener {
    private BroadcastChatActivity activity;

    DeleteConfirmClickListener(BroadcastChatActivity broadcastChatActivity) {
        this.activity = broadcastChatActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Selected messages are deleted through the stores; otherwise selectedByDate is handed to
        // ChatManager.
        if ((this.activity.currentChat != null && this.activity.currentChat.isGroup) || this.activity.fromMmsDb) {
            if (this.activity.selectedByUri != null) {
                this.activity.selectedByUri.size();
                Iterator it = this.activity.selectedByUri.keySet().iterator();
                while (it.hasNext()) {
                    MessageItem messageItem = (MessageItem) this.activity.selectedByUri.get(it.next());
                    // Direction 1 goes to SmsFacade.setFlag and direction 2 to
                    // MmsStore.deleteMessage, both by threadId. Other directions are only removed
                    // from the list.
                    if (messageItem.direction == 1) {
                        SmsFacade.getInstance(this.activity);
                        SmsFacade.setFlag(messageItem.threadId);
                    } else if (messageItem.direction == 2) {
                        new MmsStore(this.activity).deleteMessage(messageItem.threadId);
                    }
                    this.activity.ensureAdapter();
                    ((ChatMessageAdapter) this.activity.adapterRef.get()).removeMessage(messageItem);
                }
            }
        } else {
            // size() is read before the null check, so selectedByDate must not be null here.
            int size = this.activity.selectedByDate.size();
            if (this.activity.selectedByDate != null && size > 0) {
                // The whole selection map goes to ChatManager in one call, before the items are
                // removed from the adapter one by one.
                ChatManager.getInstance(this.activity).replaceConversationMap(this.activity.selectedByDate);
                Iterator it2 = this.activity.selectedByDate.keySet().iterator();
                while (it2.hasNext()) {
                    MessageItem messageItem2 = (MessageItem) this.activity.selectedByDate.get(it2.next());
                    this.activity.ensureAdapter();
                    ((ChatMessageAdapter) this.activity.adapterRef.get()).removeMessage(messageItem2);
                }
            }
        }
        // After the removals, the latest message is refreshed and the adapter redrawn right away.
        // The 117 message is only queued, so it is handled after this method returns.
        this.activity.ensureAdapter();
        ((ChatMessageAdapter) this.activity.adapterRef.get()).refreshLatestMessage();
        this.activity.uiHandler.sendEmptyMessage(117);
        ((ChatMessageAdapter) this.activity.adapterRef.get()).notifyDataSetChanged();
        // selectedByUri is emptied whichever branch ran, so the next selection starts from
        // nothing.
        if (this.activity.selectedByUri != null) {
            this.activity.selectedByUri.clear();
        }
        // Cleared without a null check, so selectedByDate must be non-null.
        this.activity.selectedByDate.clear();
        // Leaves selection mode: the counter shows 0, the normal top and bottom bars return, the
        // delete bar hides, selectMode is cleared and the list dividers go back to height 0.
        this.activity.deleteMsgChooseNumber.setText("0");
        this.activity.deleteMsgChooseNumber.setTextColor(this.activity.getResources().getColor(R.color.delete_statr_color));
        this.activity.bottomMenuLayout.setVisibility(View.VISIBLE);
        this.activity.topLayout.setVisibility(View.VISIBLE);
        this.activity.deleteMsgTopLayout.setVisibility(View.GONE);
        this.activity.selectMode = false;
        this.activity.chatListView.setDividerHeight(0);
    }
}
