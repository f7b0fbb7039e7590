/*
 * Dialog click handler whose onClick is empty, so its button performs no activity action when
 * clicked.
 */
package com.huawei.hotalk.ui.message;

import android.content.DialogInterface;

final class NoopClickListener implements DialogInterface.OnClickListener {
	private NewMessageActivity activity;

	NoopClickListener(NewMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int which) {
	}
}
