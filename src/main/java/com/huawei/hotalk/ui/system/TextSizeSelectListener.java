/*
 * Records the tapped item index as a pending choice in savedTextSizeIndex; nothing is applied
 * until TextSizeConfirmListener copies it.
 */
package com.huawei.hotalk.ui.system;

import android.content.DialogInterface;

final class TextSizeSelectListener implements DialogInterface.OnClickListener {
	private SettingsActivity activity;

	TextSizeSelectListener(final SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		activity.savedTextSizeIndex = which;
	}
}
