package com.huawei.hotalk.ui.chat.singleChat;

import android.view.View;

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
            // With the input row showing, the switch button
            // appears and the tool button hides; otherwise the tool button shows.
            if (this.activity.chatBodyInput.getVisibility() == View.VISIBLE) {
                this.activity.inputMethodButton.setVisibility(View.VISIBLE);
                this.activity.sendButton.setVisibility(View.GONE);
                this.activity.inputState = GlobalState.inputStateIdle;
                this.activity.applyInputState();
                this.activity.menuButton.setVisibility(View.GONE);
                return;
            }
            this.activity.sendButton.setVisibility(View.GONE);
            this.activity.inputState = GlobalState.inputStateIdle;
            this.activity.applyInputState();
            this.activity.menuButton.setVisibility(View.VISIBLE);
        }
    }
}
