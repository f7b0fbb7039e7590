/*
 * Turns a long press on a message row into a titled dialog with one delete item. The pick goes to
 * DeleteConfirmListener, which can reach the activity through this listener's package-visible
 * field.
 */
package com.huawei.hotalk.ui.chat.groupChat;

import android.view.View;

import com.solnora.R;
import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.ui.alertdialog.SolnoraDialogBuilder;

/**
 * Long-press menu whose only item is delete. DeleteConfirmListener receives this listener, the
 * message and the view.
 */
final class DeleteMenuLongClickListener implements View.OnLongClickListener {
	final GroupChatActivity activity;
	private final OutboxMessage message;
	private final View view;

	DeleteMenuLongClickListener(GroupChatActivity activity, OutboxMessage message, View view) {
		this.activity = activity;
		this.message = message;
		this.view = view;
	}

	@Override
	public final boolean onLongClick(View v) {
			new SolnoraDialogBuilder(this.activity).setTitleRes(R.string.chat_text_title)
				.setItemsList(new String[] { this.activity.getString(R.string.delete_string) },
				new DeleteConfirmListener(this, this.message, this.view)).create().show();
			// Returning true consumes the long press, so no click is delivered for the same
			// gesture.
			return true;
	}
}
