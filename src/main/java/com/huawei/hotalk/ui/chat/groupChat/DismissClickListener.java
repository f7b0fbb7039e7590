/*
 * Dialog button handler whose only action is to dismiss the dialog that was clicked.
 */
package com.huawei.hotalk.ui.chat.groupChat;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {

	private GroupChatActivity activity;

	DismissClickListener(GroupChatActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
