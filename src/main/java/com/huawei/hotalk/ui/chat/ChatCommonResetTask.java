/*
 * Timer task that sets the activity's isFirstLoad back to true, running on the Timer's own thread
 * rather than the UI thread.
 */
package com.huawei.hotalk.ui.chat;

import java.util.TimerTask;

final class ChatCommonResetTask extends TimerTask {

    private ChatCommonActivity activity;

    ChatCommonResetTask(ChatCommonActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        /*
         * 重置标志
         */
        activity.isFirstLoad = true;
    }
}
