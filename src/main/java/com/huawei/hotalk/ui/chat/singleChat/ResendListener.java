/*
 * Dialog listener that resends its message through the handler's activity with
 * SingleChatActivity.resendMessage, whichever button index is reported.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import android.content.DialogInterface;

import com.huawei.hotalk.logic.model.MessageItem;

final class ResendListener implements DialogInterface.OnClickListener {
    private ChatMessageHandler handler;
    private final MessageItem  message;

    ResendListener(ChatMessageHandler handler2, MessageItem item) {
        handler = handler2;
        message = item;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int whichButton) {
        SingleChatActivity.resendMessage(handler.activity, message);
    }
}
