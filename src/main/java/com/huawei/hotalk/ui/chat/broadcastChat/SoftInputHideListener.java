package com.huawei.hotalk.ui.chat.broadcastChat;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.ui.chat.OnFinishCallback;

/**
 * Runs when the soft keyboard hides. It refreshes the input layout and, in landscape, restores the
 * switch buttons.
 */
final class SoftInputHideListener implements OnFinishCallback {
    private BroadcastChatActivity activity;

    SoftInputHideListener(BroadcastChatActivity broadcastChatActivity) {
        this.activity = broadcastChatActivity;
    }

    @Override
    public final void onFinish() {
        this.activity.onSoftInputHidden();
        if (this.activity.chooseFunctionView != null) {
            Logger.log("BroadcastChatActivity", "on onSoftInputHide the isPortrait" + this.activity.portrait);
            if (!this.activity.portrait) {
                // If voice input is showing, show the voice switch and hide send; otherwise show
                // the send button.
                if (this.activity.speakAndTextLayout.getVisibility() == 0) {
                    this.activity.enterSendButton.setVisibility(0);
                    this.activity.sendTextButton.setVisibility(8);
                    this.activity.sendButton.setVisibility(8);
                } else {
                    this.activity.sendTextButton.setVisibility(8);
                    this.activity.sendButton.setVisibility(0);
                }
            }
        }
        Logger.log("BroadcastChatActivity", "onSoftInputHide-------");
    }
}
