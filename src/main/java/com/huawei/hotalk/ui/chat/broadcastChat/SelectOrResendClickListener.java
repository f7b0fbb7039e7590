/*
 * A tap in selection mode flips the message's selection and refreshes the list, calling
 * ensureAdapter before it takes the adapter from adapterRef. Outside selection mode it opens a
 * contact card from the content and sub texts stored at construction, without using the message.
 */
package com.huawei.hotalk.ui.chat.broadcastChat;

import android.view.View;

import com.huawei.hotalk.logic.model.MessageItem;

final class SelectOrResendClickListener implements View.OnClickListener {

	SelectOrResendClickListener(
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
