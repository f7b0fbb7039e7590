package com.huawei.hotalk.ui.chat.singleChat;

/**
 * Runnable that calls access$4400 on the handler's activity with true, false.
 */
final class RefreshRunnable implements Runnable {
    private ChatMessageHandler handler;

    RefreshRunnable(ChatMessageHandler handler2) {
        handler = handler2;
    }

    @Override
    public final void run() {
        SingleChatActivity.access$4400(handler.activity, true, false);
    }
}
