/*
 * Dialog click handler whose onClick is empty, so a click runs no code of its own on the activity.
 */
package com.huawei.hotalk.ui.message;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
	private NewMessageActivity activity;

	DismissClickListener(NewMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int which) {
	}
}
