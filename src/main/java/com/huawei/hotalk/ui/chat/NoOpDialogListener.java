/*
 * Dialog button handler for the chat screen whose click does nothing, so the button has no effect
 * beyond what the dialog itself does.
 */
package com.huawei.hotalk.ui.chat;

import android.content.DialogInterface;

final class NoOpDialogListener implements DialogInterface.OnClickListener {

    private ChatCommonActivity activity;
    
    NoOpDialogListener(ChatCommonActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
