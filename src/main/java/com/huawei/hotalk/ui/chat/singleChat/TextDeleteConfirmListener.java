/*
 * Confirm listener for deleting one text message. It holds the view and message given by
 * ChatTextLongClickListener. On any button click it passes them, with that listener's activity, to
 * SingleChatActivity.deleteMessage.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import android.content.DialogInterface;
import android.view.View;

import com.huawei.hotalk.logic.model.MessageItem;

final class TextDeleteConfirmListener implements DialogInterface.OnClickListener {
    private final MessageItem message;
    private ChatTextLongClickListener parent;
    private final View view;

    TextDeleteConfirmListener(ChatTextLongClickListener listener, View v, MessageItem mi) {
        parent = listener;
        view = v;
        message = mi;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SingleChatActivity.deleteMessage(this.parent.activity, this.view, this.message);
    }
}
