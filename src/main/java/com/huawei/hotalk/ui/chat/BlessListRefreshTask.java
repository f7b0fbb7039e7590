/*
 * Same effect as BlessListPollTask: posts message 100 with 7, which sorts smsTypes, refreshes the
 * list and dismisses the loading dialog.
 */
package com.huawei.hotalk.ui.chat;

final class BlessListRefreshTask implements Runnable {

	private BlessListActivity activity;

	BlessListRefreshTask(BlessListActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.handler.sendMessage(activity.handler.obtainMessage(100,
				Integer.valueOf(7)));
	}
}
