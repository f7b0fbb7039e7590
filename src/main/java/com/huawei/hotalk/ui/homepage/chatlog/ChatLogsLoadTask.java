/*
 * Reloads the local contact cache off the main thread, with loadingMore set for the whole run.
 * When it finishes it posts 8806 again if another request arrived meanwhile, so requests made
 * during a load are not lost.
 */
package com.huawei.hotalk.ui.homepage.chatlog;

import android.os.AsyncTask;
import android.os.Message;

import com.huawei.hotalk.logic.contact.LocalContactCache;

final class ChatLogsLoadTask extends AsyncTask {

	private ChatLogsActivity activity;

	ChatLogsLoadTask(ChatLogsActivity activtity) {
		activity = activtity;
	}

	@Override
	protected final Object doInBackground(Object... args) {
		LocalContactCache.getInstance(activity.appContext).reload();
		return null;
	}

	@Override
	protected final void onPostExecute(Object result) {
		super.onPostExecute((String) result);
		activity.loadingMore = false;
		if (activity.endDate != activity.startDate) {
			Message msg = activity.handler.obtainMessage(8806);
			activity.handler.sendMessageDelayed(msg, 1L);
		}
	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
		activity.loadingMore = true;
	}
}
