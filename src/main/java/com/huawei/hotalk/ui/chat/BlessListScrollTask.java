/*
 * Runnable that posts what code 100 to the activity's handler, with the boxed Integer 9 as the
 * message object.
 */
package com.huawei.hotalk.ui.chat;

final class BlessListScrollTask implements Runnable {

    private BlessListActivity activity;

    BlessListScrollTask(BlessListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.handler.sendMessage(activity.handler.obtainMessage(100, 9));
    }
}
