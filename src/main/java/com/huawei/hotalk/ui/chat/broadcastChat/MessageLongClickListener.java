/*
 * Long-press listener that opens the activity's message menu for one message.
 */
package com.huawei.hotalk.ui.chat.broadcastChat;

import android.view.View;

import com.huawei.hotalk.logic.model.MessageItem;

final class MessageLongClickListener implements View.OnLongClickListener {
    private BroadcastChatActivity activity;
    private final int type;
    private final View view;
    private final MessageItem message;

    MessageLongClickListener(BroadcastChatActivity activity, int type, View view, MessageItem message) {
        this.activity = activity;
        this.type = type;
        this.view = view;
        this.message = message;
    }

    public final boolean onLongClick(View v) {
        // Type 1 opens the menu with a final argument of 1, and every other type passes 3.
        if (type == 1) {
        	activity.showMessageMenu(type, view, message, 1);
        } else {
            activity.showMessageMenu(type, view, message, 3);
        }

        // Returning true marks the long press as handled, so no ordinary click is delivered after
        // it.
        return true;
    }
    
    
}
