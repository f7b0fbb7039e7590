/*
 * Dialog button listener whose click takes no action; it only keeps a reference to the
 * DeleteChatClickListener that created it.
 */
package com.huawei.hotalk.ui.chat.groupChat;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnClickListener {
    private DeleteChatClickListener host;

    CancelDialogListener(DeleteChatClickListener host) {
        this.host = host;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int type) {
    }
}
