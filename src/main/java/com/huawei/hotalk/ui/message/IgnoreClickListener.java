/*
 * Dialog click handler with an empty onClick, so clicking its button runs no code of its own.
 */
package com.huawei.hotalk.ui.message;

import android.content.DialogInterface;

final class IgnoreClickListener implements DialogInterface.OnClickListener {
	private NewMessageHandler holder;

	IgnoreClickListener(NewMessageHandler newMessageHandler) {
		holder = newMessageHandler;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int which) {
	}
}
