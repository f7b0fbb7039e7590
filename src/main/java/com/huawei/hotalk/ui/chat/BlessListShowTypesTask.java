/*
 * Runnable that posts an empty message with what code 248 to the activity's handler when run.
 */
package com.huawei.hotalk.ui.chat;

final class BlessListShowTypesTask implements Runnable {

    private BlessListActivity activity;

    BlessListShowTypesTask(BlessListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.handler.sendEmptyMessage(248);
    }
}
