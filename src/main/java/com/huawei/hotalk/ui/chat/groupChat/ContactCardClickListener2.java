package com.huawei.hotalk.ui.chat.groupChat;

import android.os.Bundle;
import android.view.View;

import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.ui.homepage.card.ContactCardActivity;

/**
 * Opens the contact card screen for the message, passing its tagName as solnoraId.
 */
final class ContactCardClickListener2 implements View.OnClickListener {
    private final OutboxMessage message;
    private GroupChatActivity activity;

    ContactCardClickListener2(GroupChatActivity activity, OutboxMessage message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void onClick(View view) {
        Bundle bundle = new Bundle();
        bundle.putString("solnoraId", message.tagName);

        // The smsphone extra is added only when extraInfo is set; otherwise the bundle holds just
        // solnoraId.
        if (message.extraInfo != null) {
            bundle.putString("smsphone", message.extraInfo);
        }

        GroupChatActivity.launchActivity(activity, ContactCardActivity.class, bundle);
    }
}
