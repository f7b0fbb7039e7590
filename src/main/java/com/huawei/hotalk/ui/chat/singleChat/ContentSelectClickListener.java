package com.huawei.hotalk.ui.chat.singleChat;

import android.view.View;

import com.huawei.hotalk.logic.model.MessageItem;

/**
 * Row click handler. In selection mode a tap adds or drops this message from the selection;
 * otherwise the stored name and phone are passed to openContactCard.
 */
final class ContentSelectClickListener implements View.OnClickListener {

    private final MessageItem item;

    private final String name;

    private final String phone;

    private SingleChatActivity activity;

    ContentSelectClickListener(SingleChatActivity activity, MessageItem item, String name, String phone) {
        this.activity = activity;
        this.item = item;
        this.name = name;
        this.phone = phone;
    }

    @Override
    public final void onClick(View v) {
        // In selection mode a tap toggles the message's selection.
        if (this.activity.deleteMode) {
            // Selection is keyed by dateMillis, so messages sharing one timestamp share a single
            // entry and toggle together.
            if (this.activity.selectedItems.containsKey(this.item.dateMillis)) {
                this.activity.selectedItems.remove(Long.valueOf(this.item.dateMillis));
            } else {
                this.activity.selectedItems.put(this.item.dateMillis, this.item);
            }
            this.activity.updateSelection();
            ((ChatMessageAdapter) this.activity.adapterRef.get()).notifyDataSetChanged();
            return;
        }
        SingleChatActivity.openContactCard(this.activity, this.name, this.phone);
    }
}
