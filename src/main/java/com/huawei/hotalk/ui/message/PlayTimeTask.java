/*
 * Timer task that, each run, logs playbackPosition, posts it to the UI handler as message 77914,
 * then increments it; posting through the handler moves the update off the timer thread.
 */
package com.huawei.hotalk.ui.message;

import java.util.TimerTask;

import com.lorvitro.android.util.log.Logger;

final class PlayTimeTask extends TimerTask {
	private NewMessageActivity activity;

	PlayTimeTask(NewMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		Logger.log("NewMessageActivity", "play_time is " + activity.playbackPosition);
		activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(77914, Integer.valueOf(activity.playbackPosition)));
		activity.playbackPosition++;
	}
}
