package com.huawei.hotalk.ui.chat.singleChat;

import android.view.View;

import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.util.ImageAlternateButton;

final class RetryClickListener implements View.OnClickListener {
    private SingleChatActivity activity;
    private final ImageAlternateButton button;
    private final MessageItem    message;

    RetryClickListener(SingleChatActivity singleChatActivity, ImageAlternateButton sb, MessageItem item) {
        activity = singleChatActivity;
        button = sb;
        message = item;
    }

    @Override
    public final void onClick(View v) {
        if (!activity.deleteMode) {
            // The button is detached and set GONE before resendMessage, so it cannot fire twice. No
            // progress bar is shown here.
            button.setOnClickListener(null);
            button.setVisibility(View.GONE);
            SingleChatActivity.resendMessage(activity,message);
        }
    }
}
