/*
 * Updates the video player screen on the handler's thread: code 82006 shows download progress as a
 * percentage, 82008 starts playback of the downloaded file and records its path, and 3 shows one
 * countdown tick.
 */
package com.huawei.hotalk.ui.chat;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.solnora.R;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.logic.model.OutboxMessage;

final class VideoPlayHandler extends Handler {

    private VideoPlayActivity activity;

    VideoPlayHandler(VideoPlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 82006: {
                // Progress comes from index for a MessageItem or priority for an OutboxMessage, so
                // 45 shows "45%"; any other object shows "0%".
                int per = 0;

                if (msg.obj instanceof MessageItem) {
                    per = ((MessageItem)msg.obj).index;
                }
                else if (msg.obj instanceof OutboxMessage) {
                    per = ((OutboxMessage)msg.obj).priority;
                }

                activity.progressPercent.setText(new StringBuilder(String.valueOf(per)).append("%")
                        .toString());
                break;
            }
            case 82008: {
                if (msg.obj instanceof MessageItem) {
                    MessageItem videoItem = (MessageItem)msg.obj;
                    activity.progressPercent.setVisibility(View.GONE);
                    // The path is passed straight to playVideo; videoPath is assigned only
                    // afterwards.
                    activity.playVideo(videoItem.text);
                    activity.videoPath = videoItem.text;
                }
                else if (msg.obj instanceof OutboxMessage) {
                    OutboxMessage videoItem = (OutboxMessage)msg.obj;
                    activity.progressPercent.setVisibility(View.GONE);
                    activity.playVideo(videoItem.sid);
                    activity.videoPath = videoItem.sid;
                }
                break;
            }
            case 3: {

                // Shows the current value, then counts down: with duration 3 and the countdown
                // task checking duration >= 0, ticks show 3, 2, 1 and 0, after which duration is
                // -1 and no more ticks are sent.
                String text = activity.appContext.getString(R.string.video_count, activity.duration);
                activity.timeText.setText(text);
                activity.duration--;
                break;
            }
        }
    }
}
