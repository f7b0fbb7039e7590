/*
 * Posts an empty message with what code 1 to the activity's handler whenever this runnable runs.
 */
package com.huawei.hotalk.ui.chat;

final class BlessListStartTask implements Runnable {

    private BlessListActivity activity;

    BlessListStartTask(BlessListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.handler.sendEmptyMessage(1);
    }
}
