/*
 * Toggles the message's selection on every tap, whether or not selection mode is on, then calls
 * ensureAdapter and redraws through the ChatMessageAdapter in the activity's adapterRef.
 */
package com.huawei.hotalk.ui.chat.broadcastChat;

import android.view.View;

import com.huawei.hotalk.logic.model.MessageItem;

final class ToggleSelectClickListener implements View.OnClickListener {

	ToggleSelectClickListener(BroadcastChatActivity activity, MessageItem message) {
		super();
		this.activity = activity;
		this.message = message;
	}

	public final void onClick(View v) {
		activity.toggleSelection(message);
		activity.ensureAdapter();
		((ChatMessageAdapter) activity.adapterRef.get()).notifyDataSetChanged();
	}

	private BroadcastChatActivity activity;
	private final MessageItem message;
	
}
