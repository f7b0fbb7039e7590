/*
 * Completion listener for voice playback that cancels the play-time task and timer, stops the play
 * animation, resets playback through stopPlayback and posts message 77915 to the UI handler.
 */
package com.huawei.hotalk.ui.message;

import android.media.MediaPlayer;

import com.lorvitro.android.util.log.Logger;

final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
	private NewMessageActivity activity;

	PlaybackCompletionListener(NewMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCompletion(MediaPlayer mediaPlayer) {
		Logger.log("NewMessageActivity", "play has Completion");
		// The task and timer may be null, so each is cancelled only if set.
		if (activity.playbackTask != null) {
			activity.playbackTask.cancel();
		}
		if (activity.timer != null) {
			activity.timer.cancel();
		}
		activity.playAnimation.stop();
		activity.stopPlayback();
		activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(77915));
	}
}
