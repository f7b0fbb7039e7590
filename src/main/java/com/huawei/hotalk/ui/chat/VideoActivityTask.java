package com.huawei.hotalk.ui.chat;

import android.os.AsyncTask;

/**
 * Runs VideoActivity.processInBackground off the UI thread and always returns null.
 */
final class VideoActivityTask extends AsyncTask {

	private VideoActivity activity;

	VideoActivityTask(VideoActivity activity) {
		this.activity = activity;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		VideoActivity.processInBackground(activity);
		return null;
	}
}
