/*
 * Runnable that calls GroupChatActivity.refreshMessages on the handler's activity with the first
 * flag true and the second false.
 */
package com.huawei.hotalk.ui.chat.groupChat;

final class RefreshRunnable implements Runnable {
    private GroupChatMessageHandler holder;

    RefreshRunnable(GroupChatMessageHandler holder) {
        this.holder = holder;
    }

    @Override
    public final void run() {
        GroupChatActivity.refreshMessages(holder.activity, true, false);
    }
}
