/*
 * Deletes the messages picked in delete mode and returns the chat screen to its normal layout.
 * Message 21 only forwards the job to deleteHandler as 2012. The 2012 pass takes each entry of
 * selectedItems out of the adapter and sorts it by direction into three lists. It then hands each
 * non-empty list to a different ChatManager call. Finally it clears the selection, restores the
 * bottom menu and top bar, hides the delete bar, leaves delete mode, drops the progress dialog and
 * shows a toast.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;
import android.view.View;

import com.solnora.R;
import com.huawei.hotalk.logic.broadcast.ChatManager;
import com.huawei.hotalk.logic.model.MessageItem;

import java.util.ArrayList;
import java.util.List;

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
            this.activity.deleteHandler.sendEmptyMessage(2012);
            break;
        case 2012:
            int count = this.activity.selectedItems.size();
            ArrayList sendsuccess = new ArrayList();
            ArrayList fstdng = new ArrayList();
            ArrayList arilsend = new ArrayList();
            if (!(this.activity.selectedItems == null || count <= 0)) {
                for (Object next : this.activity.selectedItems.keySet()) {
                    MessageItem mi = (MessageItem) this.activity.selectedItems.get(next);
                    // Direction 0 goes to sendsuccess, 2 goes to arilsend and any other value goes
                    // to fstdng. Each list reaches ChatManager once, after the loop.
                    if (mi.direction == 0) {
                        sendsuccess.add(mi);
                    } else if (mi.direction == 2) {
                        arilsend.add(mi);
                    } else {
                        fstdng.add(mi);
                    }
                    this.activity.ensureAdapter();
                    ((ChatMessageAdapter) this.activity.adapterRef.get()).removeMessageObject(mi);
                    // Removing the last item or the last received message changes what the
                    // conversation shows as latest, so both the adapter's latest messages and the
                    // stored conversation are refreshed.
                    if (this.activity.isSameMessage(mi, this.activity.lastItem) || this.activity.isSameMessage(mi, this.activity.lastReceivedMsg)) {
                        this.activity.ensureAdapter();
                        ((ChatMessageAdapter) this.activity.adapterRef.get()).updateLatestMessages();
                        this.activity.updateConversation(this.activity.solnoraId);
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
            // The UI reset below runs even when nothing was selected, so an empty selection still
            // leaves delete mode and shows the success toast.
            this.activity.ensureAdapter();
            ((ChatMessageAdapter) this.activity.adapterRef.get()).notifyDataSetChanged();
            if (this.activity.selectedItems != null) {
                this.activity.selectedItems.clear();
            }
            this.activity.deleteMsgChooseNumber.setText("0");
            this.activity.deleteMsgChooseNumber.setTextColor(this.activity.getResources().getColor(R.color.delete_statr_color));
            this.activity.bottomMenuLayout.setVisibility(View.VISIBLE);
            this.activity.topLayout.setVisibility(View.VISIBLE);
            this.activity.deleteMsgBottomLayout.setVisibility(View.GONE);
            SingleChatActivity.exitDeleteMode(this.activity);
            this.activity.chatListView.setDividerHeight(0);
            SingleChatActivity.dismissProgressDialog(this.activity);
            Toast.makeText(this.activity, R.string.chat_delete_success, Toast.LENGTH_SHORT).show();
            break;
        }
    }
}
