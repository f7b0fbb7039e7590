/*
 * Dialog button handler that dismisses the clicked dialog and does nothing else, whichever button
 * id it receives.
 */
package com.huawei.hotalk.ui.chat.broadcastChat;

import android.content.DialogInterface;

final class DismissDialogClickListener implements DialogInterface.OnClickListener {
    private BroadcastChatActivity activity;

    DismissDialogClickListener(BroadcastChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

}
