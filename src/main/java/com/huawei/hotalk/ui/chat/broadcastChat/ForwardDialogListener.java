/*
 * Dispatches a pick in a four-item message menu to the activity, acting on the message and view
 * captured when the listener was built for that menu.
 */
package com.huawei.hotalk.ui.chat.broadcastChat;

import android.content.DialogInterface;
import android.view.View;

import com.huawei.hotalk.logic.model.MessageItem;

final class ForwardDialogListener implements DialogInterface.OnClickListener {
    private BroadcastChatActivity activity;
    private final MessageItem message;
    private final View view;
    private final int position;

    ForwardDialogListener(BroadcastChatActivity activity, MessageItem message, View view, int position) {
        this.activity = activity;
        this.message = message;
        this.view = view;
        this.position = position;
    }

    public final void onClick(DialogInterface dialog, int which) {
        // Item 0 copies the text, items 1 and 2 shift down to options 0 (forward) and 1 (delete), and
        // item 3 shows the details.
        switch (which) {
            case 0:
            	activity.clipboardManager.setText(message.text);
                break;
            case 1:
            case 2:
            	// Item 2 becomes option 1, so the activity receives the same option index that the
            	// copy-less menu passes for item 1.
            	activity.handleMessageOption(which - 1, message, view);
                break;
            case 3:
            	// Any index above 3 falls out of the switch with no effect.
            	activity.showMessageDetail(message);
                break;
        }
    }
}
