/*
 * Handles taps on message list rows by looking up the message at the tapped position in the
 * activity's messageList. The message is passed to onMessageClick unless its mode is 6, in which
 * case the tap is ignored.
 */
package com.huawei.hotalk.ui.chat.groupChat;

import android.view.View;
import android.widget.AdapterView;

import com.huawei.hotalk.logic.model.OutboxMessage;

final class MessageItemClickListener implements AdapterView.OnItemClickListener {
    private GroupChatActivity activity;

    MessageItemClickListener(GroupChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView listView, View itemView, int position, long id) {
        OutboxMessage message = activity.messageList.get(position);

        if (message.mode != 6) {
            activity.onMessageClick(message);
        }
    }
}
