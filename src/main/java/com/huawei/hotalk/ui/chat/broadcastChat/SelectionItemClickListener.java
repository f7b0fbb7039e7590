/*
 * Item click handler for the message list. Outside select mode it calls toggleInputMethod with
 * false and false. In select mode it toggles the tapped message's selection and refreshes the
 * list.
 */
package com.huawei.hotalk.ui.chat.broadcastChat;

import android.view.View;
import android.widget.AdapterView;

import com.huawei.hotalk.logic.model.MessageItem;

final class SelectionItemClickListener implements AdapterView.OnItemClickListener {
    private BroadcastChatActivity activity;

    SelectionItemClickListener(BroadcastChatActivity activity) {
        this.activity = activity;
    }

    public final void onItemClick(AdapterView adapterCombox, View view, int position, long row) {
        if (!activity.selectMode) {
            activity.toggleInputMethod(false, false);
        } else {
            // The row id, cast to int, is used as the index into messageList, so ids have to line
            // up with list positions.
            activity.toggleSelection((MessageItem) (activity.messageList.get((int) row)));
            activity.ensureAdapter();
            ((ChatMessageAdapter) activity.adapterRef.get()).notifyDataSetChanged();
        }
    }
}
