/*
 * A task that hides the alert layout. It reaches the activity through the handler's activity field
 * each time it runs, not through a reference of its own.
 */
package com.huawei.hotalk.ui.chat.singleChat;

/**
 * Runnable that hides the activity's animAlertLayout.
 */
final class HideAlertRunnable implements Runnable {
    private ChatMessageHandler handler;

    HideAlertRunnable(ChatMessageHandler handler2) {
        handler = handler2;
    }

    @Override
    public final void run() {
        handler.activity.hideAnimatedLayout(handler.activity.animAlertLayout);
    }
}
