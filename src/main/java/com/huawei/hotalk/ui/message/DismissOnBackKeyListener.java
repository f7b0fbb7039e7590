/*
 * Key listener that dismisses the activity's people-card popup when the back key goes down; key-up
 * events and every other key are ignored.
 */
package com.huawei.hotalk.ui.message;

import android.view.KeyEvent;
import android.view.View;

final class DismissOnBackKeyListener implements View.OnKeyListener {
	private NewMessageActivity activity;

	DismissOnBackKeyListener(NewMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onKey(View view, int keyCode, KeyEvent event) {
		// Returns false, so the back key still propagates.
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
			activity.peopleCardPopup.dismiss();
		}
		return false;
	}
}
