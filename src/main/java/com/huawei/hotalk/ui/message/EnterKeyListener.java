/*
 * Key listener that adds a recipient from the typed input whenever Enter goes down, returning
 * false so the key still reaches the view's normal handling.
 */
package com.huawei.hotalk.ui.message;

import android.view.KeyEvent;
import android.view.View;

final class EnterKeyListener implements View.OnKeyListener {
	private NewMessageActivity activity;

	EnterKeyListener(NewMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onKey(View view, int keyCode, KeyEvent event) {
		// Only ACTION_DOWN counts, so each press adds one recipient.
		if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
			activity.addRecipientFromInput();
		}
		return false;
	}
}
