package com.huawei.hotalk.ui.chat.singleChat;

/**
 * Runnable that calls updateInputState on the handler's activity with true, false.
 */
final class RefreshRunnable implements Runnable {
    private ChatMessageHandler handler;

    RefreshRunnable(ChatMessageHandler handler2) {
        handler = handler2;
    }

    @Override
    public final void run() {
        SingleChatActivity.updateInputState(handler.activity, true, false);
    }
}
