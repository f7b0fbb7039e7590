/*
 * Opens the contact card screen when a chat message view is tapped. It passes the message's
 * tagName as the card id and adds extraInfo as a phone extra only when it is set.
 */
package com.huawei.hotalk.ui.chat.groupChat;

import android.os.Bundle;
import android.view.View;

import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.ui.homepage.card.ContactCardActivity;

/**
 * 查看联系人卡片
 */
final class ContactCardBundleClickListener implements View.OnClickListener {
    private final OutboxMessage message;

    private GroupChatActivity activity;
    
    ContactCardBundleClickListener(GroupChatActivity activity, OutboxMessage message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void onClick(View v) {
        Bundle bundle = new Bundle();
        bundle.putString("solnoraId", message.tagName);
        if (null != message.extraInfo)
            bundle.putString("smsphone", message.extraInfo);
        // A null extraInfo leaves the phone key out of the bundle entirely, so the card screen
        // finds the key missing rather than holding null.
        activity.startActivityWithBundle(ContactCardActivity.class, bundle);
    }
}
