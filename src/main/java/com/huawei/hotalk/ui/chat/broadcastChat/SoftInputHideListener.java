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
        BroadcastChatActivity.refreshInputLayout(this.activity);
        if (this.activity.softInputView != null) {
            Logger.log("BroadcastChatActivity", "on onSoftInputHide the isPortrait" + this.activity.isPortrait);
            if (!this.activity.isPortrait) {
                // If voice input is showing, show the voice switch and hide send; otherwise show
                // the send button.
                if (this.activity.voiceInputLayout.getVisibility() == 0) {
                    this.activity.voiceSwitch.setVisibility(0);
                    this.activity.keyboardSwitch.setVisibility(8);
                    this.activity.sendButtonLayout.setVisibility(8);
                } else {
                    this.activity.keyboardSwitch.setVisibility(8);
                    this.activity.sendButtonLayout.setVisibility(0);
                }
            }
        }
        Logger.log("BroadcastChatActivity", "onSoftInputHide-------");
    }
}
