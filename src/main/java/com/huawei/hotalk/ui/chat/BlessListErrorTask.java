/*
 * Runnable that posts message 4 to the activity handler, which shows the no-server toast.
 */
package com.huawei.hotalk.ui.chat;

final class BlessListErrorTask implements Runnable {

	private BlessListActivity activity;

	BlessListErrorTask(BlessListActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.handler.sendEmptyMessage(4);
	}
}
