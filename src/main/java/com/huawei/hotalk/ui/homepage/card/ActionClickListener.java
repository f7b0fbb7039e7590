package com.huawei.hotalk.ui.homepage.card;

import android.view.View;

/**
 * Forwards every click to ContactCardActivity.showGroupChooser, ignoring the clicked view.
 */
final class ActionClickListener implements View.OnClickListener {

	private ContactCardActivity activity;

	ActionClickListener(ContactCardActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		ContactCardActivity.showGroupChooser(activity);
	}
}
