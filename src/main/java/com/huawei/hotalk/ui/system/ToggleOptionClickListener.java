/*
 * Click handler that toggles isAgreed on the activity and mirrors it in the image: true shows
 * ico_choose_on and false shows ico_choose. UpSmsRegisterClickListener only goes on while isAgreed
 * is true.
 */
package com.huawei.hotalk.ui.system;

import android.view.View;
import android.widget.ImageView;

import com.solnora.R;

final class ToggleOptionClickListener implements View.OnClickListener {
	private SettingsActivity activity;
	private final ImageView imageView;

	ToggleOptionClickListener(final SettingsActivity parent,
			final ImageView imageView) {
		this.activity = parent;
		this.imageView = imageView;
	}

	@Override
	public final void onClick(final View view) {
		if (activity.isAgreed) {
			activity.isAgreed = false;
			imageView.setImageResource(R.drawable.ico_choose);
		} else {
			activity.isAgreed = true;
			imageView.setImageResource(R.drawable.ico_choose_on);
		}

	}
}
