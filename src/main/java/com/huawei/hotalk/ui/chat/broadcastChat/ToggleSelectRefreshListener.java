/*
 * Click handler that toggles the stored message's selection whether or not select mode is on, then
 * calls ensureAdapter and redraws the list through the adapter in adapterRef.
 */
package com.huawei.hotalk.ui.chat.broadcastChat;

import android.view.View;

import com.huawei.hotalk.logic.model.MessageItem;

/**
 * Always toggles selection, then updates the selection state and redraws the list.
 */
final class ToggleSelectRefreshListener implements View.OnClickListener {

	ToggleSelectRefreshListener(BroadcastChatActivity activity, MessageItem message) {
		super();
		this.activity = activity;
		this.message = message;
	}

	public final void onClick(View v) {
		// The toggle runs before the redraw, so the redrawn rows show the new selection.
		activity.toggleSelection(message);
		activity.ensureAdapter();
		((ChatMessageAdapter) activity.adapterRef.get()).notifyDataSetChanged();
	}

	private BroadcastChatActivity activity;
	private final MessageItem message;
	
}
