/*
 * Button handler whose effect depends on ServerConfig.defaultSlot: with 0 it only closes the
 * dialog, and with any other value it finishes the whole settings activity instead.
 */
package com.huawei.hotalk.ui.system;

import android.content.DialogInterface;

import com.huawei.hotalk.config.ServerConfig;

final class DismissOrFinishListener implements DialogInterface.OnClickListener {
	private SettingsActivity activity;

	DismissOrFinishListener(final SettingsActivity parent) {
		this.activity = parent;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		if (ServerConfig.defaultSlot == 0)
			dialog.dismiss();
		else
			activity.finish();
	}
}
