/*
 * Click handler on a message's resend button. A tap in select mode is ignored; otherwise the
 * button is disarmed and hidden before the activity resends the message.
 */
package com.huawei.hotalk.ui.chat.broadcastChat;

import android.view.View;

import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.util.ImageAlternateButton;

final class ImageButtonHideListener implements View.OnClickListener {
    private BroadcastChatActivity activity;
    private final ImageAlternateButton button;
    private final MessageItem message;

    ImageButtonHideListener(BroadcastChatActivity activity, ImageAlternateButton button, MessageItem item) {
        this.activity = activity;
        this.button = button;
        this.message = item;
    }

    public final void onClick(View v) {
        // In select mode the tap returns at once, leaving the button visible and its listener
        // attached.
        if (activity.selectMode) {
            return;
        }
        button.setOnClickListener(null);
        button.setVisibility(View.GONE);
        activity.resendMessage(message);
    }
}
