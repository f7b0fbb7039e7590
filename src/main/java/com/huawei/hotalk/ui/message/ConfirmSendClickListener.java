/*
 * Dialog click handler that, on any button, passes the message item captured at construction to
 * the activity's attachVideo, so the item to attach is fixed when the dialog is built.
 */
package com.huawei.hotalk.ui.message;

import android.content.DialogInterface;

import com.huawei.hotalk.logic.model.MessageItem;

final class ConfirmSendClickListener implements DialogInterface.OnClickListener {
	private NewMessageActivity activity;
	private final MessageItem entry;

	ConfirmSendClickListener(NewMessageActivity activity, MessageItem messageItem) {
		this.activity = activity;
		entry = messageItem;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int which) {
		activity.attachVideo(entry);
	}
}
