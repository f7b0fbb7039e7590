/*
 * Runnable that starts the activity's playAnimation, so the start can be posted to run later.
 */
package com.huawei.hotalk.ui.message;

final class StartAnimationRunnable implements Runnable {
	private NewMessageActivity activity;

	StartAnimationRunnable(NewMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.playAnimation.start();
	}
}
