/*
 * Button handler that closes the dialog and clears the activity's isLoggingOut flag, which
 * LogoutClickListener also resets after a finished logout.
 */
package com.huawei.hotalk.ui.system;

import android.content.DialogInterface;

final class ConfirmDismissListener implements DialogInterface.OnClickListener {
	private SettingsActivity activity;

	ConfirmDismissListener(final SettingsActivity parent) {
		super();
		this.activity = parent;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
		activity.isLoggingOut = false;
	}
}
