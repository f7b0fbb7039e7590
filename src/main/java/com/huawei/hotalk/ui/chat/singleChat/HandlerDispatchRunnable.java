/*
 * Runnable whose run sends empty message 8801 through HandlerRegistry to target 5, the same signal
 * ChatMessageAdapter.removeMessage sends.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import com.huawei.hotalk.handler.HandlerRegistry;

final class HandlerDispatchRunnable implements Runnable {
    private SingleChatActivity activity;

    HandlerDispatchRunnable(SingleChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        HandlerRegistry.sendEmpty(5, 8801);
    }
}
