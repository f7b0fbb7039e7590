/*
 * Dialog click handler that replays a stored activity result: it captures the request code and
 * result intent when built and, when any dialog button is clicked (the which argument is ignored),
 * passes the request code and intent to the activity's onPickResult.
 */
package com.huawei.hotalk.ui.message;

import android.content.DialogInterface;
import android.content.Intent;

final class ActivityResultDialogListener implements DialogInterface.OnClickListener {
	private NewMessageActivity activity;
	private final int requestCode;
	private final int resultCode;
	private final Intent data;

	ActivityResultDialogListener(NewMessageActivity activity, int request, int result, Intent intent) {
		this.activity = activity;
		requestCode = request;
		resultCode = result;
		data = intent;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int which) {
		activity.onPickResult(requestCode, data);
	}
}
