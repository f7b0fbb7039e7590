/*
 * Dialog click handler with an empty onClick, so clicking the button it is attached to triggers no
 * activity action.
 */
package com.huawei.hotalk.ui.message;

import android.content.DialogInterface;

final class ClosePickerClickListener implements DialogInterface.OnClickListener {
	private NewMessageActivity activity;

	ClosePickerClickListener(NewMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int which) {
	}
}
