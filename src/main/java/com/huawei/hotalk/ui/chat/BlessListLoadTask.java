/*
 * Runnable that posts what code 2 to the activity's handler, moving the work onto that handler's
 * thread.
 */
package com.huawei.hotalk.ui.chat;

final class BlessListLoadTask implements Runnable {

    private BlessListActivity activity;

    BlessListLoadTask(BlessListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.handler.sendEmptyMessage(2);
    }
}
