/*
 * Runnable that calls SingleChatActivity.updateInputState with true and false for its activity
 * when run.
 */
package com.huawei.hotalk.ui.chat.singleChat;

final class SingleChatRefreshTask implements Runnable {
    private SingleChatActivity activity;

    SingleChatRefreshTask(SingleChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        SingleChatActivity.updateInputState(this.activity, true, false);
    }
}
