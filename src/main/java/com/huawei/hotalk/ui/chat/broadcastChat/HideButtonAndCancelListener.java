/*
 * When tapped outside selection mode, hides the button and has the activity resend the captured
 * message. The listener is removed before the resend, so this listener can trigger a resend at
 * most once. In selection mode, taps do nothing.
 */
package com.huawei.hotalk.ui.chat.broadcastChat;

import android.view.View;

import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.util.ImageAlternateButton;

final class HideButtonAndCancelListener implements View.OnClickListener {

	HideButtonAndCancelListener(
		BroadcastChatActivity activity, 
		ImageAlternateButton hideButton, 
		MessageItem message)
	{
		super();
		this.activity = activity;
		this.hideButton = hideButton;
		this.message = message;
	}
	
	public final void onClick(View v) {
		if (! activity.selectMode) {
			hideButton.setOnClickListener(null);
			hideButton.setVisibility(View.GONE);
            activity.resendMessage(message);
		}
	}

	private BroadcastChatActivity activity;
	private final ImageAlternateButton hideButton;
	private final MessageItem message;
	
}
