/*
 * Dialog button handler whose onClick does nothing, so a button can be attached to a dialog with
 * no action of its own.
 */
package com.huawei.hotalk.ui.chat.broadcastChat;

import android.content.DialogInterface;

final class EmptyDialogClickListener implements DialogInterface.OnClickListener {
    private BroadcastChatActivity activity;

    EmptyDialogClickListener(BroadcastChatActivity broadcastChatActivity) {
        this.activity = broadcastChatActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
    }
}
