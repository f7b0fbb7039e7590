package com.huawei.hotalk.ui.chat;

import android.content.DialogInterface;

/**
 * Keeps the recorded video: only closes the delete dialog.
 */
final class VideoDeleteCancelListener implements DialogInterface.OnClickListener {

    private VideoActivity activity;

    VideoDeleteCancelListener(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
