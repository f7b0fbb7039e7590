package com.huawei.hotalk.ui.chat.singleChat;

import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.ui.chat.OnFinishCallback;

/**
 * Runs when a chat panel finishes; resets the input controls unless bottomPanel is null or
 * panelLocked is set.
 */
final class ChatPanelCallback implements OnFinishCallback {
    private SingleChatActivity activity;

    ChatPanelCallback(SingleChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onFinish() {
        SingleChatActivity.access$2500(this.activity);
        if (this.activity.bottomPanel != null && !this.activity.panelLocked) {
            // Visibility 0 is VISIBLE and 8 is GONE: with the input row showing, the switch button
            // appears and the tool button hides; otherwise the tool button shows.
            if (this.activity.inputLayout.getVisibility() == 0) {
                this.activity.switchButton.setVisibility(0);
                this.activity.sendButton.setVisibility(8);
                this.activity.inputState = GlobalState.inputStateIdle;
                this.activity.applyInputState();
                this.activity.toolButton.setVisibility(8);
                return;
            }
            this.activity.sendButton.setVisibility(8);
            this.activity.inputState = GlobalState.inputStateIdle;
            this.activity.applyInputState();
            this.activity.toolButton.setVisibility(0);
        }
    }
}
