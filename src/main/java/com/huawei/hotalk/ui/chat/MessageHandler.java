package com.huawei.hotalk.ui.chat;

import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.solnora.R;
import com.huawei.hotalk.protocal.VideoProtocal;

/**
 * UI steps of the video screen: the recording clock (1 and 4), the start of recording once the
 * start sound has played (6), the thumbnail from the third frame (5) and the compression
 * progress and result sent through VideoProtocal.
 */
final class MessageHandler extends Handler {

    private VideoActivity activity;

    MessageHandler(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
        case 1: // a timer tick while recording
            if (activity.state == VideoState.RECORDING) {
                activity.durationSeconds = (long) activity.progress;
                activity.timeText.setText(activity.formatDuration());
            }
            break;
        case 4: // the timer stopped; savedProgress holds the recorded seconds
            activity.durationSeconds = activity.savedProgress;
            activity.timeText.setText(activity.formatDuration());
            break;
        case 5: // the third frame of a recording gives the thumbnail
            if (activity.lastFrame != null) {
                activity.convertYuvToBitmap(activity.lastFrame);
            }
            break;
        case 6: // the start sound is over: record sound and run the clock
            activity.clearTooShortWarning();
            activity.clearStopped();
            activity.recImage.setVisibility(View.INVISIBLE);
            activity.changeCameraButton.setVisibility(View.INVISIBLE);
            activity.recorderButton.setImageResource(R.drawable.ico_shipin_on);
            activity.notesText.setText(null);
            activity.startAudioRecord();
            activity.startProgressTimer();
            break;
        case VideoProtocal.REFRUSH_PROGRESS:
            activity.updateCompressProgress(((Integer) msg.obj).intValue());
            if (!activity.progressDialog.isShowing() && !activity.stopped) {
                activity.progressDialog.show();
            }
            break;
        case VideoProtocal.COMPRESS_SUCCESS:
            activity.dismissProgress();
            activity.state = VideoState.COMPRESSED;
            activity.deleteTempFiles();
            if (activity.thumbnail != null) {
                activity.saveThumbnail();
                activity.firstImage.setBackgroundDrawable(new BitmapDrawable(activity.thumbnail));
            }
            activity.saveButton.setVisibility(View.VISIBLE);
            activity.sendButton.setVisibility(View.VISIBLE);
            activity.playButton.setVisibility(View.VISIBLE);
            activity.showVideoSize();
            break;
        case VideoProtocal.COMPRESS_ERROR:
            activity.dismissProgress();
            Toast.makeText(activity, R.string.video_error, Toast.LENGTH_SHORT).show();
            activity.discardVideo();
            break;
        default:
            break;
        }
    }
}
