/*
 * Applies the text size picked in the selection dialog. It copies savedTextSizeIndex, which
 * TextSizeSelectListener sets on each tap, into textSizeIndex, then updates the label, saves it as
 * "set_text_size" and applies the size level and sizes.
 */
package com.huawei.hotalk.ui.system;

import android.content.DialogInterface;

final class TextSizeConfirmListener implements DialogInterface.OnClickListener {
	private SettingsActivity activity;

	TextSizeConfirmListener(final SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		activity.textSizeIndex = activity.savedTextSizeIndex;
		activity.showTextSizeLabel(activity.textSizeIndex);
		activity.prefs.edit().putInt("set_text_size", activity.textSizeIndex).commit();
		activity.applyTextSizeLevel(activity.textSizeIndex);
		activity.applyTextSizes();
	}
}
