/*
 * Click handler that calls showResendActivity with its stored message, but only when the activity
 * is not selecting.
 */
package com.huawei.hotalk.ui.chat.broadcastChat;

import android.view.View;

import com.huawei.hotalk.logic.model.MessageItem;

/**
 * Does nothing while selecting. Otherwise onNotSelecting handles this message.
 */
final class NotSelectingRetryListener implements View.OnClickListener {

	NotSelectingRetryListener(BroadcastChatActivity activity, MessageItem message) {
		super();
		this.activity = activity;
		this.message = message;
	}

	public final void onClick(View v) {
		// The mode is checked at click time rather than when the listener is built.
		if (! activity.selectMode) {
            activity.showResendActivity(message);
		}
	}

	private BroadcastChatActivity activity;
	private final MessageItem message;
	
}
