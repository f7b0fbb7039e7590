/*
 * Touch listener for the attachment preview that acts only when messageType is 3, the type
 * ImageSizeDialogListener sets for a voice clip. Pressing shows a pressed look; releasing restores
 * the normal look and plays the recording.
 */
package com.huawei.hotalk.ui.message;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnora.R;

final class VoiceButtonTouchListener implements View.OnTouchListener {
	private NewMessageActivity activity;

	VoiceButtonTouchListener(NewMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onTouch(View view, MotionEvent event) {
		if (activity.messageType == 3) {
			ImageView imageView = (ImageView)activity.imageAndTextLayout.findViewById(R.id.image_ii);
			TextView messageTextView = (TextView)activity.imageAndTextLayout.findViewById(R.id.text_tt);
			TextView durationTextView = (TextView)activity.imageAndTextLayout.findViewById(R.id.message_right);
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// The greyed sound icon appears on press only when nothing is playing.
					if (!activity.playing) {
						imageView.setImageResource(R.drawable.fumeiti_sound_hui);
					}
					activity.imageAndTextLayout.setBackgroundResource(R.drawable.list_bg_friend);
					// -1 is 0xFFFFFFFF, opaque white.
					messageTextView.setTextColor(-1);
					durationTextView.setTextColor(-1);
					break;
				case MotionEvent.ACTION_UP:
					imageView.setImageResource(R.drawable.fumeiti_sound);
					activity.imageAndTextLayout.setBackgroundResource(R.drawable.fumeiti_bg);
					messageTextView.setTextColor(activity.getResources().getColor(R.color.black));
					durationTextView.setTextColor(activity.getResources().getColor(R.color.black));
					activity.playRecording();
					break;
			}
		}
		// Returning true consumes every event, whatever the message type, so the view gets no
		// touch handling of its own.
		return true;
	}
}
