/*
 * Opens a confirmation dialog whose text includes the number of selected messages. The OK button
 * is wired to SendPendingListener and cancel to CancelDialogListener, and both are built with this
 * listener, whose activity field is package-visible.
 */
package com.huawei.hotalk.ui.chat.groupChat;

import android.view.View;

import com.solnora.R;
import com.huawei.hotalk.ui.alertdialog.SolnoraDialogBuilder;

final class DeleteChatClickListener implements View.OnClickListener
{
	final GroupChatActivity activity;

	DeleteChatClickListener(GroupChatActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v)
	{
		SolnoraDialogBuilder deleteBuilder = new SolnoraDialogBuilder(activity);
		deleteBuilder.setTitleRes(R.string.dialog_title).setMessage(activity.getResources().getString(R.string.delete_chat_message, activity.selectedMessages.size())).setPositiveButton(activity.getString(R.string.business_ok), new SendPendingListener(this)).setNegativeButtonRes(R.string.business_cancel, new CancelDialogListener(this)).create().show();
	}

}
