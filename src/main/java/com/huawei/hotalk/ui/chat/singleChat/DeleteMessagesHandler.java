package com.huawei.hotalk.ui.chat.singleChat;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.solnora.R;
import com.huawei.hotalk.logic.broadcast.ChatManager;
import com.huawei.hotalk.logic.model.MessageItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Deletes the messages picked in select mode, then leaves select mode.
 */
final class DeleteMessagesHandler extends Handler {
    private SingleChatActivity activity;

    DeleteMessagesHandler(SingleChatActivity chatActivity) {
        super();
        activity = chatActivity;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
        case 21:
            // 21 is routed through the deleteHandler queue, so the deletion runs as a later 2012
            // message.
            this.activity.deleteHandler.sendEmptyMessage(2012);
            break;
        case 2012:
            int count = this.activity.selectedMessages.size();
            List<MessageItem> sendsuccess = new ArrayList();
            List<MessageItem> fstdng = new ArrayList();
            List<MessageItem> arilsend = new ArrayList();
            if (!(this.activity.selectedMessages == null || count <= 0)) {
                // Each selection is sorted by direction: 0 goes to updateMessageList, 2 to
                // deleteMessages, and every other value to addMessages.
                for (Object next : this.activity.selectedMessages.keySet()) {
                    MessageItem mi = (MessageItem) this.activity.selectedMessages.get(next);
                    if (mi.direction == 0) {
                        sendsuccess.add(mi);
                    } else if (mi.direction == 2) {
                        arilsend.add(mi);
                    } else {
                        fstdng.add(mi);
                    }
                    this.activity.ensureAdapter();
                    ((ChatMessageAdapter) this.activity.adapterRef.get()).removeMessageObject(mi);
                    // Removing the latest sent or received message makes the adapter and the
                    // activity recompute which message is latest.
                    if (this.activity.isSameMessage(mi, this.activity.latestSentMessage) || this.activity.isSameMessage(mi, this.activity.latestReceivedMessage)) {
                        this.activity.ensureAdapter();
                        ((ChatMessageAdapter) this.activity.adapterRef.get()).updateLatestMessages();
                        this.activity.refreshLatestMessage(this.activity.accountId);
                    }
                }
                if (sendsuccess.size() > 0) {
                    ChatManager.getInstance(this.activity).updateMessageList(sendsuccess);
                }
                if (fstdng.size() > 0) {
                    ChatManager.getInstance(this.activity).addMessages(fstdng);
                }
                if (arilsend.size() > 0) {
                    ChatManager.getInstance(this.activity).deleteMessages(arilsend);
                }
            }
            // The reset below always runs, even when nothing was selected, and the success toast
            // is always shown.
            this.activity.ensureAdapter();
            ((ChatMessageAdapter) this.activity.adapterRef.get()).notifyDataSetChanged();
            if (this.activity.selectedMessages != null) {
                this.activity.selectedMessages.clear();
            }
            this.activity.selectedCountText.setText("0");
            this.activity.selectedCountText.setTextColor(this.activity.getResources().getColor(R.color.delete_statr_color));
            this.activity.inputBar.setVisibility(0);
            this.activity.titleBar.setVisibility(0);
            this.activity.deleteBar.setVisibility(8);
            this.activity.resetSelectionViews();
            this.activity.messageListView.setDividerHeight(0);
            this.activity.reentry();
            Toast.makeText(this.activity, R.string.chat_delete_success, 0).show();
            break;
        }
    }
}
