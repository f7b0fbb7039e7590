/*
 * Click handler for one outbox message. On each click it packs the message's tagName and optional
 * extraInfo into a new Bundle and hands it to the activity's startActivityWithBundle, targeting
 * ContactCardActivity.
 */
package com.huawei.hotalk.ui.chat.groupChat;

import android.os.Bundle;
import android.view.View;

import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.ui.homepage.card.ContactCardActivity;

/**
 * Starts the contact card with solnoraId from tagName. smsphone is included only when extraInfo is
 * non-null.
 */
final class ContactCardViewListener implements View.OnClickListener {
    private GroupChatActivity activity;
    private final OutboxMessage message;

    ContactCardViewListener(GroupChatActivity activity, OutboxMessage message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void onClick(View v) {
        Bundle bundle = new Bundle();
        // tagName is stored even when it is null. Only extraInfo is checked before it is added.
        bundle.putString("solnoraId", this.message.tagName);
        if (this.message.extraInfo != null) {
            bundle.putString("smsphone", this.message.extraInfo);
        }
        this.activity.startActivityWithBundle(ContactCardActivity.class, bundle);
    }
}
