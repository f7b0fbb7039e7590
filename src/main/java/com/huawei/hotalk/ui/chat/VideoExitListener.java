/*
 * Dialog handler that leaves the video player: it deletes the video files, cancels the progress
 * task, optionally sets RESULT_OK, releases the player and finishes with a fade transition.
 */
package com.huawei.hotalk.ui.chat;

import android.app.Activity;
import android.content.DialogInterface;

import com.solnora.R;

final class VideoExitListener implements DialogInterface.OnClickListener {

    private VideoPlayActivity activity;

    private final boolean finishAfter;

    VideoExitListener(VideoPlayActivity activity, boolean setFalg) {
        this.activity = activity;
        this.finishAfter = setFalg;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.deleteVideoFiles();
        activity.cancelProgressTask();
        if (finishAfter) {
            activity.setResult(Activity.RESULT_OK);
        }
        activity.releasePlayer();
        activity.finish();
        // overridePendingTransition takes effect only when called right after finish, so it stays
        // last.
        activity.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }
}
