/*
 * Button handler that dismisses the clicked dialog and changes no other state of the settings
 * activity.
 */
package com.huawei.hotalk.ui.system;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnClickListener {
	private SettingsActivity activity;

	DismissListener(final SettingsActivity parent) {
		this.activity = parent;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
	}
}
