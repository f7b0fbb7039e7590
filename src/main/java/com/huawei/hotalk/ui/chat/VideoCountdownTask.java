/*
 * Timer task that asks the video handler for one countdown tick, only while duration is not
 * negative.
 */
package com.huawei.hotalk.ui.chat;

import java.util.TimerTask;

final class VideoCountdownTask extends TimerTask {

    private VideoPlayActivity activity;

    VideoCountdownTask(VideoPlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.duration >= 0) {
            activity.handler.sendEmptyMessage(3);
        }
    }
}
