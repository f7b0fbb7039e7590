/*
 * Timer task that posts code 500 to the settings activity's timerHandler; UpdateMessageHandler
 * treats 500 like a network failure during a download.
 */
package com.huawei.hotalk.ui.system;

import java.util.TimerTask;

final class ProgressTimeoutTask extends TimerTask {
    private UpdateMessageHandler owner;

    ProgressTimeoutTask(final UpdateMessageHandler owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.activity.timerHandler.sendMessage(owner.activity.timerHandler
                .obtainMessage(500));
    }
}
