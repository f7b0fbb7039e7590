/*
 * Click handler for a group chat picture row. A tap hands the captured outbox message to the
 * activity's onMessageClick, and the clicked view is ignored.
 */
package com.huawei.hotalk.ui.chat.groupChat;

import android.view.View;

import com.huawei.hotalk.logic.model.OutboxMessage;

final class PictureSelectClickListener implements View.OnClickListener {
    private final OutboxMessage message;
    private GroupChatActivity activity;

    PictureSelectClickListener(GroupChatActivity activity, OutboxMessage message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void onClick(View v) {
        activity.onMessageClick(message);
    }
}
