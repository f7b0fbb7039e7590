package com.huawei.hotalk.ui.chat.singleChat;

import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.ui.chat.OnFinishCallback;

/**
 * Runs when the soft input hides; resets the input controls unless the function panel is null
 * or panelLocked is set.
 */
final class ChatPanelCallback implements OnFinishCallback {
    private SingleChatActivity activity;

    ChatPanelCallback(SingleChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onFinish() {
        this.activity.keyboardVisible = false;
        if (this.activity.chooseFunctionView != null && !this.activity.panelLocked) {
            // Visibility 0 is VISIBLE and 8 is GONE: with the input row showing, the switch button
            // appears and the tool button hides; otherwise the tool button shows.
            if (this.activity.chatBodyInput.getVisibility() == 0) {
                this.activity.inputMethodButton.setVisibility(0);
                this.activity.sendButton.setVisibility(8);
                this.activity.inputState = GlobalState.inputStateIdle;
                this.activity.applyInputState();
                this.activity.menuButton.setVisibility(8);
                return;
            }
            this.activity.sendButton.setVisibility(8);
            this.activity.inputState = GlobalState.inputStateIdle;
            this.activity.applyInputState();
            this.activity.menuButton.setVisibility(0);
        }
    }
}
