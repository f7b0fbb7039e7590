/*
 * On the confirm button it queues handler code 1 at once and code 2 a hundred milliseconds later.
 * The handler shows progress on 1 and deletes on 2.
 */
package com.huawei.hotalk.ui.homepage.chatlog;

import android.content.DialogInterface;

final class ConfirmDeleteClickListener implements
		DialogInterface.OnClickListener {
	private ChatLogsDeleteActivity activity;

	ConfirmDeleteClickListener(ChatLogsDeleteActivity chatLogsDeleteActivity) {
		this.activity = chatLogsDeleteActivity;
	}

	public final void onClick(DialogInterface dialogInterface, int which) {
		this.activity.handler.sendEmptyMessage(1);
		this.activity.handler.sendEmptyMessageDelayed(2, 100L);
	}
}
