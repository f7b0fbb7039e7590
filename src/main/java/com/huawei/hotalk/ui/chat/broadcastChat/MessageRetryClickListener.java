/*
 * Retry tap on a message. When the activity is not in multi-select mode it opens the resend screen
 * for this message; otherwise the tap is dropped.
 */
package com.huawei.hotalk.ui.chat.broadcastChat;

import android.view.View;

import com.huawei.hotalk.logic.model.MessageItem;

final class MessageRetryClickListener implements View.OnClickListener {
    private BroadcastChatActivity activity;
    private final MessageItem message;

    MessageRetryClickListener(BroadcastChatActivity activity, MessageItem message) {
        this.activity = activity;
	    this.message = message;
    }

    public final void onClick(View v) {
        if(!activity.selectMode){  // ignored while in multi-select mode
        	activity.showResendActivity(message);
        }
     }
}
