/*
 * Each time the Timer fires, this task posts a message with code 500 to the launcher's smsHandler,
 * reached through the owning LauncherUpdateHandlerB. The work runs on the Timer's thread, and
 * Handler.sendMessage delivers the message on the handler's own looper.
 */
package com.huawei.hotalk.ui.homepage;

import java.util.TimerTask;

/**
 * Class MessageTimerTask.
 */
final class MessageTimerTask extends TimerTask {
    /**
     * owner.
     */
    private LauncherUpdateHandlerB owner;

    /**
     * init timertask.
     * @param updateHandlerB LauncherUpdateHandlerB
     */
    MessageTimerTask(LauncherUpdateHandlerB updateHandlerB) {
        this.owner = updateHandlerB;
    }

    @Override
    public void run() {
        owner.launcher.smsHandler.sendMessage(owner.launcher.smsHandler
                .obtainMessage(500));
    }
}
