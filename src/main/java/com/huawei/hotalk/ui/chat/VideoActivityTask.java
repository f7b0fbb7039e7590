package com.huawei.hotalk.ui.chat;

import android.os.AsyncTask;

/**
 * Runs the video compression (CompressTask) off the UI thread and always returns null.
 */
final class VideoActivityTask extends AsyncTask {

	private VideoActivity activity;

	VideoActivityTask(VideoActivity activity) {
		this.activity = activity;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		new CompressTask(activity).run();
		return null;
	}
}
