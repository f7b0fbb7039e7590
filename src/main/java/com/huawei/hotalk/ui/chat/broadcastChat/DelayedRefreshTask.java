package com.huawei.hotalk.ui.chat.broadcastChat;

/**
 * Posted runnable that calls the activity's toggleInputMethod with the fixed arguments true and false.
 */
final class DelayedRefreshTask implements Runnable {
    private BroadcastChatActivity activity;

    DelayedRefreshTask(BroadcastChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.toggleInputMethod(true, false);
    }
}
