/*
 * Tap handler for a single outbox message. It turns the message's tagName, plus extraInfo when
 * present, into a new Bundle and launches ContactCardActivity through the activity's
 * startActivityWithBundle.
 */
package com.huawei.hotalk.ui.chat.groupChat;

import android.os.Bundle;
import android.view.View;

import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.ui.homepage.card.ContactCardActivity;

/**
 * Opens the contact card for message.tagName. smsphone is added to the bundle only when extraInfo
 * is non-null.
 */
final class ContactCardTapListener implements View.OnClickListener {
    private GroupChatActivity activity;
    private final OutboxMessage message;

    ContactCardTapListener(GroupChatActivity activity, OutboxMessage message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void onClick(View view) {
        // A new Bundle is made for every tap, so extras from an earlier launch never carry into
        // this one.
        Bundle bundle = new Bundle();
        bundle.putString("solnoraId", this.message.tagName);
        if (message.extraInfo != null) {
            bundle.putString("smsphone", message.extraInfo);
        }
        this.activity.startActivityWithBundle(ContactCardActivity.class, bundle);
    }
}
