package com.huawei.hotalk.ui.chat;

import java.util.TimerTask;

/**
 * Ticks every 500 ms while a video is recorded: adds half a second to the progress and asks the
 * screen to show the new time.
 */
final class ProgressTimerTask extends TimerTask {

    private VideoActivity activity;

    ProgressTimerTask(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.progress += 0.5f;
        activity.handler.sendEmptyMessage(1);
    }
}
