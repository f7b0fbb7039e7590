/*
 * Reacts to a tap on a chat message view. Outside select mode, a message with slot 1 is cleared to
 * slot 0 and priority 0, written back through ChatManager and announced to messageHandler as
 * message 21541. In select mode the tap adds the item to selectedItems or removes it, then the
 * selection and the list are refreshed.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import android.view.View;

import com.huawei.hotalk.logic.broadcast.ChatManager;
import com.huawei.hotalk.logic.model.MessageItem;

final class MarkReadSecondaryListener implements View.OnClickListener {
    private SingleChatActivity      activity;
    private final MessageItem message;

    MarkReadSecondaryListener(SingleChatActivity singleChatActivity, MessageItem item) {
        activity = singleChatActivity;
        message = item;
    }

    @Override
    public final void onClick(View v) {
        if (!activity.deleteMode) {
            if (1 == this.message.slot) {
                this.message.priority = 0;
                this.message.slot = 0;
                ChatManager.getInstance(
                        activity.getApplicationContext()).updateMessageItem(this.message);
                activity.messageHandler.sendMessage(activity.messageHandler.obtainMessage(21541, this.message));
                return;
            }
            return;
        } else if (activity.selectedItems.containsKey(message.dateMillis)) {
            activity.selectedItems.remove(message.dateMillis);
        } else {
            activity.selectedItems.put(message.dateMillis, message);
        }
        // updateSelection runs before the adapter refresh. The adapter comes from the activity's
        // adapterRef, cast to ChatMessageAdapter.
        activity.updateSelection();
        ((ChatMessageAdapter) activity.adapterRef.get()).notifyDataSetChanged();
    }
}
