/*
 * On finish, it first calls the activity's onSoftInputHidden and then chooses which send button to
 * show. It does so only when chooseFunctionView exists and portrait is false. With
 * speakAndTextLayout visible, only enterSendButton is shown among the three. Otherwise sendButton
 * shows and sendTextButton hides. In portrait the buttons are left as they are.
 */
package com.huawei.hotalk.ui.chat.broadcastChat;

import android.view.View;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.ui.chat.OnFinishCallback;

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
                if (this.activity.speakAndTextLayout.getVisibility() == View.VISIBLE) {
                    this.activity.enterSendButton.setVisibility(View.VISIBLE);
                    this.activity.sendTextButton.setVisibility(View.GONE);
                    this.activity.sendButton.setVisibility(View.GONE);
                } else {
                    this.activity.sendTextButton.setVisibility(View.GONE);
                    this.activity.sendButton.setVisibility(View.VISIBLE);
                }
            }
        }
        Logger.log("BroadcastChatActivity", "onSoftInputHide-------");
    }
}
