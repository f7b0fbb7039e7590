/*
 * Click handler that passes its stored message to the activity's openMessage, whichever view was
 * clicked; it behaves the same as OpenMessageListener.
 */
package com.huawei.hotalk.ui.chat.groupChat;

import android.view.View;

import com.huawei.hotalk.logic.model.OutboxMessage;

final class OpenMessageAltListener implements View.OnClickListener {
    private GroupChatActivity activity;
    private final OutboxMessage message;

    OpenMessageAltListener(GroupChatActivity groupChatActivity, OutboxMessage message) {
        this.activity = groupChatActivity;
        this.message = message;
    }

    @Override
    public final void onClick(View view) {
        this.activity.openMessage(this.message);
    }
}
