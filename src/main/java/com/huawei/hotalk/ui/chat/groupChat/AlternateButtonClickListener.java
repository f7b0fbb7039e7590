/*
 * Sends a stored outbox message through the group chat activity when its alternate button is
 * tapped, hiding the button first.
 */
package com.huawei.hotalk.ui.chat.groupChat;

import android.view.View;

import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.util.ImageAlternateButton;

final class AlternateButtonClickListener implements View.OnClickListener
{
	private GroupChatActivity activity;
	private final ImageAlternateButton button;
	private final OutboxMessage message;
	
	AlternateButtonClickListener(GroupChatActivity activity, final ImageAlternateButton button, final OutboxMessage message) {
		this.activity = activity;
		this.button = button;
		this.message = message;
	}
	
	@Override
	public final void onClick(View v) {
		button.setVisibility(View.GONE);
		// Dropping the listener means later taps on this button cannot send the same message
		// again.
		button.setOnClickListener(null);
		activity.sendMessage(message);
	}
}
