/*
 * Editor action listener for the message body: blank text swallows every action, non-blank text
 * with the Send action posts message 171443 to the UI handler and updates the send bar, and other
 * actions are left to the editor.
 */
package com.huawei.hotalk.ui.message;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class MessageEditorActionListener implements TextView.OnEditorActionListener {
	private NewMessageActivity activity;

	MessageEditorActionListener(NewMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onEditorAction(TextView textView, int actionId, KeyEvent key) {
		// Trimming makes whitespace-only text count as blank.
		if (!"".equals(textView.getText().toString().trim())) {
			if (EditorInfo.IME_ACTION_SEND == actionId) {
				activity.uiHandler.sendEmptyMessage(171443);
				activity.updateSendBar(false);
				return true;
			}
			return false;
		}
		return true;
	}
}
