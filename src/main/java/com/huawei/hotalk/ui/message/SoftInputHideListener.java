/*
 * Callback run when the soft input finishes hiding: it notifies the activity, then swaps the text
 * send button for the general send button when portrait is false, functionChooser is set and some
 * view other than the recipients editor has focus.
 */
package com.huawei.hotalk.ui.message;

import android.view.View;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.ui.chat.OnFinishCallback;

final class SoftInputHideListener implements OnFinishCallback {
	private NewMessageActivity activity;

	SoftInputHideListener(NewMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onFinish() {
		activity.onSoftInputHidden();
		if (activity.getCurrentFocus() != null && !activity.getCurrentFocus().equals(activity.recipientsEditor) && activity.functionChooser != null && !activity.portrait) {
			activity.sendTextButton.setVisibility(View.GONE);
			activity.sendButton.setVisibility(View.VISIBLE);
		}
		Logger.log("NewMessageActivity", "onSoftInputHide-------");
	}
}
