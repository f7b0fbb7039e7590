package com.huawei.hotalk.ui.chat.groupChat;

import android.os.Bundle;
import android.view.View;

import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.ui.homepage.card.ContactCardActivity;

final class ContactCardClickListener3 implements View.OnClickListener {
    
    /** The message. */
    private final OutboxMessage message;
    
    /** The activity. */
    private GroupChatActivity activity;
    
    /**
     * Instantiates a new contact card click listener.
     *
     * @param activity the activity
     * @param message the message
     */
    ContactCardClickListener3(GroupChatActivity activity, OutboxMessage message) {
        this.activity = activity;
        this.message = message;
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public final void onClick(View v) {
        Bundle bundle = new Bundle();
        bundle.putString("solnoraId", message.tagName);
        if (null != message.extraInfo)
            bundle.putString("smsphone", message.extraInfo);
        activity.startActivityWithBundle(ContactCardActivity.class, bundle);
    }
}
