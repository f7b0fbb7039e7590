package com.huawei.hotalk.ui.chat.groupChat;

import android.view.View;
import android.widget.TextView;

import com.solnora.R;
import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.util.ImageAlternateButton;

 /**
  * Hides the button and shows the sending text before the resend starts, so the
  * row shows the new state at once.
  */
 final class HideButtonResendListener implements View.OnClickListener {
    private GroupChatActivity activity;
    private final ImageAlternateButton button;
    private final TextView textView;
    private final OutboxMessage message;

    HideButtonResendListener(GroupChatActivity activity, ImageAlternateButton button, TextView textView, OutboxMessage message) {
        this.activity = activity;
        this.button = button;
        this.textView = textView;
        this.message = message;
    }

    @Override
    public final void onClick(View v) {
        this.button.setVisibility(View.GONE);
        this.textView.setText(R.string.chat_detail_sending);
        this.activity.resendMessage(this.message);
    }
}
