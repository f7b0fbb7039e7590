/*
 * Handles a tap on a message's download button. Outside select mode it swaps the button for a
 * progress bar, then hands the message to SingleChatActivity.resendMessage.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import android.view.View;
import android.widget.ProgressBar;

import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.util.ImageAlternateButton;

/**
 * Starts resendMessage for the message. Clicks in select mode do nothing.
 */
final class DownloadClickListener implements View.OnClickListener {
    private SingleChatActivity activity;
    private final ImageAlternateButton button;
    private final MessageItem    message;
    private final ProgressBar    progressBar;

    DownloadClickListener(SingleChatActivity singleChatActivity, ImageAlternateButton sb, ProgressBar progressBar2,
            MessageItem item) {
        activity = singleChatActivity;
        button = sb;
        progressBar = progressBar2;
        message = item;
    }

    @Override
    public final void onClick(View v) {
        if (!activity.deleteMode) {
            // The listener is cleared before the button is hidden, so later taps on it do nothing
            // and one tap leads to one resend. INVISIBLE keeps the button's layout space while the
            // progress bar shows.
            button.setOnClickListener(null);
            button.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            SingleChatActivity.resendMessage(activity,message);
        }
    }
}
