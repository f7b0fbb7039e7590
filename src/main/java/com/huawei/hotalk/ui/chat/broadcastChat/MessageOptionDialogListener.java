/*
 * Passes a menu pick of 0, 1 or 2 straight to the activity as the message option index, for the
 * message and view captured at construction.
 */
package com.huawei.hotalk.ui.chat.broadcastChat;

import android.content.DialogInterface;
import android.view.View;

import com.huawei.hotalk.logic.model.MessageItem;

final class MessageOptionDialogListener implements DialogInterface.OnClickListener {
    private BroadcastChatActivity activity;
    private final MessageItem message;
    private final View view;
    private final int position;

    MessageOptionDialogListener(BroadcastChatActivity activity, MessageItem message, View view, int position) {
        this.activity = activity;
        this.message = message;
        this.view = view;
        this.position = position;
    }

    public final void onClick(DialogInterface dialog, int which) {
        // Indexes outside 0 to 2 reach only the empty default and do nothing.
        switch (which) {
            case 0:
            case 1:
            case 2:
            	activity.handleMessageOption(which, message, view);
            default:
        }
    }
}
