/*
 * Resend handler for one outbox message. A tap disables its resend button, then passes the message
 * to the activity's resendMessage.
 */
package com.huawei.hotalk.ui.chat.groupChat;

import android.view.View;

import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.util.ImageAlternateButton;

 final class HideSendButtonListener implements View.OnClickListener {
    private GroupChatActivity activity;
    private final ImageAlternateButton button;
    private final OutboxMessage message;

    HideSendButtonListener(GroupChatActivity activity, ImageAlternateButton button, OutboxMessage message) {
        this.activity = activity;
        this.button = button;
        this.message = message;
    }

    @Override
    public final void onClick(View view) {
        // Hiding the button and removing its listener stop a second tap from
        // resending the same message.
        this.button.setVisibility(View.GONE);
        this.button.setOnClickListener(null);
        // resendMessage runs last, so the button is already hidden and detached even if the resend
        // fails or throws.
        this.activity.resendMessage(this.message);
    }
}
