/*
 * Click listener for a dialog button that does nothing when pressed; it is built with a
 * ChatMessageHandler.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import android.content.DialogInterface;

final class ReplaceCancelListener implements DialogInterface.OnClickListener {
    private ChatMessageHandler owner;

    ReplaceCancelListener(ChatMessageHandler handler) {
        owner = handler;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
