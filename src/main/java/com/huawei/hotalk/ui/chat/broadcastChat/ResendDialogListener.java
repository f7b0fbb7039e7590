package com.huawei.hotalk.ui.chat.broadcastChat;

import android.content.DialogInterface;
import android.view.View;

import com.huawei.hotalk.logic.model.MessageItem;

final class ResendDialogListener implements DialogInterface.OnClickListener {
    private BroadcastChatActivity activity;
    private final MessageItem message;
    private final View view;
    private final int position;

    ResendDialogListener(BroadcastChatActivity activity, MessageItem message, View view, int position) {
        this.activity = activity;
        this.message = message;
        this.view = view;
        this.position = position;
    }

    public final void onClick(DialogInterface dialog, int which) {
        // Item 0 copies the text; items 1 and 2 shift down one to options 0 and 1. This dialog has
        // no delete entry.
        switch (which) {
            case 0:
            	activity.clipboard.setText(message.text);
                break;
            case 1:
            	activity.handleMessageOption(which - 1, message, view);
                break;
            case 2:
            	activity.handleMessageOption(which - 1, message, view);
        }
    }
}
