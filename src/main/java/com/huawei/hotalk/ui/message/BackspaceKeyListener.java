/*
 * Key listener on the message body that, when delete goes down with the selection starting at
 * position 0, hides the image-and-text layout, disables the send button and stops any voice
 * playback in progress. It always returns false so the editor still handles the key.
 */
package com.huawei.hotalk.ui.message;

import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;

final class BackspaceKeyListener implements View.OnKeyListener {
	private NewMessageActivity activity;

	BackspaceKeyListener(NewMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onKey(View view, int keyCode, KeyEvent event) {
		// This runs only when the cursor is at the very start.
		if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN && activity.messageBody.getSelectionStart() == 0) {
			activity.imageAndTextLayout.setVisibility(View.GONE);
			activity.imageAndTextLayout.setTag("false");
			activity.sendTextButton.setClickable(false);
			// Alpha 80 of 255 dims the white text to show the send button is disabled.
			activity.sendTextButton.setTextColor(Color.argb(80, 255, 255, 255));
			activity.messageBody.setMaxLines(6);
			activity.uiHandler.sendEmptyMessage(121600);
			// Playback is torn down only when the playing flag is set and the player reports it is
			// playing; the task and timer are cancelled before the animation stops and
			// stopPlayback runs.
			if (activity.playing) {
				if (activity.mediaPlayer.isPlaying()) {
					activity.mediaPlayer.stop();
					if (activity.playbackTask != null) {
						activity.playbackTask.cancel();
					}
					if (activity.timer != null) {
						activity.timer.cancel();
					}
					activity.playAnimation.stop();
					activity.stopPlayback();
				}
			}
		}
		return false;
	}
}
