/*
 * Retries sending a message when its resend button is tapped. The button is hidden and the status
 * text is set to the sending string before resendMessage is called. As a result, the row shows the
 * sending state at once and the hidden button cannot take a second tap.
 */
package com.huawei.hotalk.ui.chat.groupChat;

import android.view.View;
import android.widget.TextView;

import com.solnora.R;
import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.util.ImageAlternateButton;

final class SendingTextResendListener implements View.OnClickListener {
    private final TextView textView;
    private final ImageAlternateButton button;
    private final OutboxMessage message;
    private GroupChatActivity activity;

    SendingTextResendListener(GroupChatActivity activity, ImageAlternateButton button, TextView textView, OutboxMessage message) {
        this.activity = activity;
        this.button = button;
        this.textView = textView;
        this.message = message;
    }

    @Override
    public final void onClick(View view) {
        button.setVisibility(View.GONE);
        textView.setText(R.string.chat_detail_sending);
        activity.resendMessage(message);
    }
}
