/*
 * Dialog click listener with an empty onClick, for a button whose press needs no action beyond the
 * dialog's own handling.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import android.content.DialogInterface;

final class EmptyDialogClickListener implements DialogInterface.OnClickListener {
    private SingleChatActivity activity;

    EmptyDialogClickListener(SingleChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
