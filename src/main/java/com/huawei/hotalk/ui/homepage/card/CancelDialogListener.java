/*
 * Dialog button listener with an empty handler; clicking only dismisses an alert dialog through
 * its default button behaviour.
 */
package com.huawei.hotalk.ui.homepage.card;

import android.content.DialogInterface;

final class CancelDialogListener implements
		DialogInterface.OnClickListener {

	private ContactCardActivity activity;

	CancelDialogListener(ContactCardActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int which) {
	}
}
