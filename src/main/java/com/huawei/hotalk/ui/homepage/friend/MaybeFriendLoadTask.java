/*
 * Calls MaybeFriendActivity.loadFriends off the UI thread for the first load. The list reaches the
 * screen through the handler message that loadFriends posts, which is why the UI-thread callbacks
 * here do nothing.
 */
package com.huawei.hotalk.ui.homepage.friend;

import android.os.AsyncTask;

final class MaybeFriendLoadTask extends AsyncTask {
	@Override
	protected final void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected final void onPostExecute(Object result) {
	}

	@Override
	protected final void onPreExecute() {
	}

	@Override
	protected final void onProgressUpdate(Object values[]) {
	}

	protected final Object doInBackground(Object params[]) {
		activity.loadFriends();
		publishProgress(null);
		return null;
	}

	private MaybeFriendActivity activity;

	MaybeFriendLoadTask(MaybeFriendActivity mobileCallAct) {
		activity = mobileCallAct;
	}
}
