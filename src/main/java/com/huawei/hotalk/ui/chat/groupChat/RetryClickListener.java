/*
 * Click handler bound to one outbox message. Each tap hands the message to the activity's
 * retryMessage, and the button stays active, so later taps retry again.
 */
package com.huawei.hotalk.ui.chat.groupChat;

import android.view.View;

import com.huawei.hotalk.logic.model.OutboxMessage;

final class RetryClickListener implements View.OnClickListener
{
	private GroupChatActivity activity;
	private final OutboxMessage message;
	
	RetryClickListener(GroupChatActivity activity, final OutboxMessage message) {
		this.activity = activity;
		this.message = message;
	}
	
	@Override
	public final void onClick(View view) {
		activity.retryMessage(message);
	}
}
