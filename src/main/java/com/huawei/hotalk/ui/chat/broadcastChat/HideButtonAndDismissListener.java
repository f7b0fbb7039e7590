/*
 * Outside selection mode, a tap detaches this listener and hides the button, then asks the
 * activity to resend the stored message. Detaching first stops repeat taps from resending again.
 * In selection mode, taps are ignored.
 */
package com.huawei.hotalk.ui.chat.broadcastChat;

import android.view.View;

import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.util.ImageAlternateButton;

final class HideButtonAndDismissListener implements View.OnClickListener {

	HideButtonAndDismissListener(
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
