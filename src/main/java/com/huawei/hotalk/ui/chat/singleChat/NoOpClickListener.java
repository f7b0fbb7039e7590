/*
 * Dialog click listener that does nothing for any button; the handler it is given is only stored.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener {
    private ChatMessageHandler handler;

    NoOpClickListener(ChatMessageHandler handler2) {
        handler = handler2;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int whichButton) {
    }
}
