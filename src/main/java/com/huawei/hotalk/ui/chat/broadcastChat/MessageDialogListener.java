/*
 * Dispatches a pick in a three-item message menu to the activity for the message and view fixed
 * when the listener was built.
 */
package com.huawei.hotalk.ui.chat.broadcastChat;

import android.content.DialogInterface;
import android.view.View;

import com.huawei.hotalk.logic.model.MessageItem;

final class MessageDialogListener implements DialogInterface.OnClickListener {
    private BroadcastChatActivity activity;
    private final MessageItem message;
    private final View view;
    private final int position;

    MessageDialogListener(BroadcastChatActivity activity, MessageItem message, View view, int position) {
        this.activity = activity;
	    this.message = message;
	    this.view = view;
        this.position = position;
    }

    public final void onClick(DialogInterface dialog, int which) {
        // Items 0 (forward) and 1 (delete) are passed on as the option index and 2 shows the details;
        // other items do nothing.
        switch (which) {
            case 0:
            case 1:
            	// The dialog index passes through unchanged, unlike the menus that begin with a
            	// copy item and shift their indexes down.
            	activity.handleMessageOption(which, message, view);
                break;
            case 2:
            	activity.showMessageDetail(message);
        }
    }
}
