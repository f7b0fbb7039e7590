/*
 * Dialog button listener that acts only when the activity's pendingMessages list is non-empty. It
 * then posts message 1 to uiHandler at once and message 2 after 200 ms.
 */
package com.huawei.hotalk.ui.chat.groupChat;

import android.content.DialogInterface;

final class SendPendingListener implements DialogInterface.OnClickListener {
    private DeleteChatClickListener host;

    SendPendingListener(DeleteChatClickListener host) {
        this.host = host;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int type) {
        if (host.activity.pendingMessages != null && host.activity.pendingMessages.size() > 0) {
            host.activity.uiHandler.sendEmptyMessage(1);
            host.activity.uiHandler.sendEmptyMessageDelayed(2, 200L);
        }
    }
}
