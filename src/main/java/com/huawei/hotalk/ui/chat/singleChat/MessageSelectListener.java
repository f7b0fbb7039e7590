/*
 * Handles taps on chat rows. In delete mode a tap toggles that message in selectedItems and
 * redraws the list so the mark shows; otherwise it calls updateInputState with false, false.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import android.view.View;
import android.widget.AdapterView;

import com.huawei.hotalk.logic.model.MessageItem;

final class MessageSelectListener implements AdapterView.OnItemClickListener {
    private SingleChatActivity activity;

    MessageSelectListener(SingleChatActivity chatActivity) {
        activity = chatActivity;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int index, long rowId) {
        if (this.activity.deleteMode) {
            // The rowId, not the position, indexes messageList.
            this.activity.selectedMessageTime = ((MessageItem) this.activity.messageList.get((int) rowId)).dateMillis;
            this.activity.selectedMessage = (MessageItem) this.activity.messageList.get((int) rowId);
            // Selection is keyed by dateMillis, so a second tap removes the entry, and two
            // messages with the same timestamp share one key.
            if (this.activity.selectedItems.containsKey(Long.valueOf(this.activity.selectedMessageTime))) {
                this.activity.selectedItems.remove(Long.valueOf(this.activity.selectedMessageTime));
            } else {
                this.activity.selectedItems.put(Long.valueOf(this.activity.selectedMessageTime), this.activity.selectedMessage);
            }
            this.activity.ensureAdapter();
            ((ChatMessageAdapter) this.activity.adapterRef.get()).notifyDataSetChanged();
            return;
        }
        // Outside delete mode no selection is kept, and updateInputState is called with both flags
        // false.
        SingleChatActivity.updateInputState(this.activity, false, false);
    }
}
