/*
 * Runnable that, when run, sends what code 3 to the activity's handler as an empty message.
 */
package com.huawei.hotalk.ui.chat;

final class BlessListTimeoutTask implements Runnable {

    private BlessListActivity activity;

    BlessListTimeoutTask(BlessListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.handler.sendEmptyMessage(3);
    }
}
