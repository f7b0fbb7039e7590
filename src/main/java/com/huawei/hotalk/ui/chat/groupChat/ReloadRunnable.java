/*
 * Runnable that passes the activity's pendingMessage to reloadMessage, reading the field when it
 * runs rather than when it is created.
 */
package com.huawei.hotalk.ui.chat.groupChat;

final class ReloadRunnable implements Runnable {
    private GroupChatMessageHandler holder;

    ReloadRunnable(GroupChatMessageHandler holder) {
        this.holder = holder;
    }

    @Override
    public final void run() {
        holder.activity.reloadMessage(holder.activity.pendingMessage);
    }
}
