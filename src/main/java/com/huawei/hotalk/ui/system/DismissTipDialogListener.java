/*
 * Button handler that dismisses the activity's verifyDialog field, the same dialog
 * UpSmsRegisterClickListener closes once the user has agreed.
 */
package com.huawei.hotalk.ui.system;

import android.content.DialogInterface;

final class DismissTipDialogListener implements DialogInterface.OnClickListener {
	private SettingsActivity activity;

	DismissTipDialogListener(final SettingsActivity parent) {
		this.activity = parent;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		activity.verifyDialog.dismiss();
	}
}
