/*
 * Dialog button handler for the video player screen that only dismisses the dialog, leaving the
 * activity running.
 */
package com.huawei.hotalk.ui.chat;

import android.content.DialogInterface;

final class DialogDismissListener implements DialogInterface.OnClickListener {

    private VideoPlayActivity activity;

    DialogDismissListener(VideoPlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
