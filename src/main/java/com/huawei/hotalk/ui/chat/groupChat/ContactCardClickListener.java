/*
 * Click handler tied to one outbox message. Each tap builds a new Bundle from that message and
 * passes it, with ContactCardActivity as the target, to the activity's startActivityWithBundle.
 */
package com.huawei.hotalk.ui.chat.groupChat;

import android.os.Bundle;
import android.view.View;

import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.ui.homepage.card.ContactCardActivity;

/**
 * Opens the contact card for message.tagName. solnoraId is always passed, and smsphone only when
 * extraInfo is non-null.
 */
final class ContactCardClickListener implements View.OnClickListener {
    private GroupChatActivity activity;
    private final OutboxMessage message;

    ContactCardClickListener(GroupChatActivity activity, OutboxMessage message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void onClick(View v) {
        Bundle bundle = new Bundle();
        bundle.putString("solnoraId", this.message.tagName);
        // The fields are read at tap time, so a null extraInfo just leaves the smsphone key out of
        // the bundle.
        if (message.extraInfo != null) {
            bundle.putString("smsphone", message.extraInfo);
        }
        this.activity.startActivityWithBundle(ContactCardActivity.class, bundle);
    }
}
