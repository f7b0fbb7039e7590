/*
 * Runnable that, when run, hides the activity's animated alert layout by reaching the activity
 * through the handler's activity field.
 */
package com.huawei.hotalk.ui.message;

final class ApplyPendingRunnable implements Runnable {
	private NewMessageHandler holder;

	ApplyPendingRunnable(NewMessageHandler newMessageHandler) {
		holder = newMessageHandler;
	}

	@Override
	public final void run() {
		holder.activity.hideAnimAlert(holder.activity.alertLayout);
	}
}
