/*
 * Timer task that, when it fires, posts code 1018 to the activity's messageHandler;
 * FeedbackMessageHandler handles 1018 as a server timeout.
 */
package com.huawei.hotalk.ui.system;

import java.util.TimerTask;

final class FeedbackTimeoutTask extends TimerTask {
    private FeedbackActivity activity;

    FeedbackTimeoutTask(final FeedbackActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.messageHandler.sendEmptyMessage(1018);
    }
}
