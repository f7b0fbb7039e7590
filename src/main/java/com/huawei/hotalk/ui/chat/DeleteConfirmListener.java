package com.huawei.hotalk.ui.chat;

import android.content.DialogInterface;

/**
 * Confirms deleting the recorded video: the clip is dropped and recording can start again.
 */
final class DeleteConfirmListener implements DialogInterface.OnClickListener {

    private VideoActivity activity;

    DeleteConfirmListener(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.discardVideo();
    }
}
