/*
 * When selection mode is on, a tap toggles the stored message's selection, calls ensureAdapter,
 * and notifies the ChatMessageAdapter in adapterRef to redraw. When it is off, the tap shows a
 * contact card from the stored content and sub texts.
 */
package com.huawei.hotalk.ui.chat.broadcastChat;

import android.view.View;

import com.huawei.hotalk.logic.model.MessageItem;

final class SelectOrRetryClickListener implements View.OnClickListener {

	SelectOrRetryClickListener(
		BroadcastChatActivity activity,
		MessageItem message,
		String contentText,
		String subText)
	{
		super();
		this.activity = activity;
		this.message = message;
		this.contentText = contentText;
		this.subText = subText;
	}
	
	public final void onClick(View v) {
		if (activity.selectMode) {
			activity.toggleSelection(message);
			activity.ensureAdapter();
			((ChatMessageAdapter) activity.adapterRef.get()).notifyDataSetChanged();
		} else {
			activity.showContactCard(contentText, subText);
		}
	}

	private BroadcastChatActivity activity;
	private final MessageItem message;
	private final String contentText;
	private final String subText;
}
