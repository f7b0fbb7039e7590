/*
 * Editor action listener that, for any action id, calls toggleInputMode(false, false) and returns
 * false so the editor's default action handling still runs.
 */
package com.huawei.hotalk.ui.message;

import android.view.KeyEvent;
import android.widget.TextView;

final class EditorActionRefreshListener implements TextView.OnEditorActionListener {
	private NewMessageActivity activity;

	EditorActionRefreshListener(NewMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onEditorAction(TextView textView, int actionId, KeyEvent key) {
		activity.toggleInputMode(false, false);
		return false;
	}
}
