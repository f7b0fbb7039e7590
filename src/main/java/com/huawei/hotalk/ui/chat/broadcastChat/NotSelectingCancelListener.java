/*
 * Click handler that calls the activity's showResendActivity with the stored message, unless the
 * activity is in select mode.
 */
package com.huawei.hotalk.ui.chat.broadcastChat;

import android.view.View;

import com.huawei.hotalk.logic.model.MessageItem;

/**
 * Ignored while selecting. Otherwise it passes the message to onNotSelecting.
 */
final class NotSelectingCancelListener implements View.OnClickListener {

	NotSelectingCancelListener(BroadcastChatActivity activity, MessageItem message) {
		super();
		this.activity = activity;
		this.message = message;
	}

	public final void onClick(View v) {
		// selectMode is read on each click, so the same listener acts or not as the mode changes.
		if (! activity.selectMode) {
			activity.showResendActivity(message);
		}
	}

	private BroadcastChatActivity activity;
	private final MessageItem message;
	
}
