/*
 * Plays a voice message through VoicePlayer and keeps the activity's voicePlayState in step. A tap
 * on the sent message that is already current keeps the playback step; any other tap resets it to
 * 0 and, in earpiece mode, sets MODE_IN_CALL again. Playback needs mounted storage and a sid that
 * is an existing file or a content URI, and otherwise a toast explains why.
 */
package com.huawei.hotalk.ui.chat.groupChat;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.lorvitro.android.util.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.logic.chat.VoicePlayer;
import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.util.CommonUtil;

import java.io.File;

final class VoicePlayClickListener implements View.OnClickListener {
	private GroupChatActivity activity;
	private final OutboxMessage message;

	VoicePlayClickListener(GroupChatActivity activity, final OutboxMessage message) {
		this.activity = activity;
		this.message = message;
	}

	@Override
	public final void onClick(View v) {
		// 同一条语音正在播放时不重置播放进度
		if ((activity.voicePlayState.current != null) && (message.code == activity.voicePlayState.current.code) && (message.sent)) {
			Logger.log("jane.roe", "jane.roe^^^^^ already playing no need to reset step!");
		} else {
			activity.voicePlayState.step = 0;
			if (activity.earpieceMode) {
				AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
				audioManager.setMode(AudioManager.MODE_IN_CALL);
			}

		}

		if (!CommonUtil.isExternalStorageMounted()) {
			Toast.makeText(activity, R.string.chat_vol_nosdcard, Toast.LENGTH_SHORT).show();
		} else if ((message.sid == null) || ((!new File(message.sid).exists()) && (!message.sid.startsWith("content")))) {
			// The toast chosen is voice disabled first, then "downloading" when offset is 1, and
			// otherwise "not exist".
			if (!GlobalState.voiceEnabled) {
				Toast.makeText(activity, R.string.chat_not_intent_fall, Toast.LENGTH_SHORT).show();
			} else if (message.offset == 1) {
				Toast.makeText(activity, R.string.chat_file_downloading, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(activity, R.string.chat_voice_not_exist, Toast.LENGTH_SHORT).show();
			}
		} else {

			// The shared MediaPlayer in GlobalState is created here the first time, before play.
			if (GlobalState.mediaPlayer == null) {
				GlobalState.mediaPlayer = new MediaPlayer();
			}
			
			VoicePlayer.getInstance(activity).play(message);
			
			// error is filled from ext only when it is empty, so an existing value is kept.
			if (TextUtils.isEmpty(message.error)) {
				message.error = message.ext;
			}

			// current is set after play, so the next tap on the same sent message skips the step
			// reset.
			activity.voicePlayState.current = message;
		}
	}
}
