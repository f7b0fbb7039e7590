/*
 * Runs when a group leave request has not finished within the scheduled delay: closes the progress
 * dialog and sends failure code 1012346 to registry slot 5.
 */
package com.huawei.hotalk.ui.homepage.chatlog;

import com.huawei.hotalk.handler.HandlerRegistry;

import java.util.TimerTask;

final class DeleteTimeoutTask extends TimerTask {

	private DeleteConfirmListener listener;

	DeleteTimeoutTask(DeleteConfirmListener deleteconfirmlistener) {
		listener = deleteconfirmlistener;
	}

	@Override
	public final void run() {
		if (listener.activity.progressDialog != null
				&& listener.activity.progressDialog.isShowing()) {
			listener.activity.progressDialog.dismiss();
		}
		HandlerRegistry.sendEmpty(5, 1012346);
	}
}
