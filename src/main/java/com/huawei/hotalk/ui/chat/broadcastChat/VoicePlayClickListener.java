/*
 * Handles a tap on a voice message. In select mode it toggles the message's selection and
 * refreshes the list. Otherwise it resets the play status unless this message is the one already
 * held as playing and read, and it switches audio to in-call mode in earphone mode. It then checks
 * storage, folder and file before playing through the shared voice player. The played message is
 * kept in the playing holder for the next tap's check.
 */
package com.huawei.hotalk.ui.chat.broadcastChat;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.lorvitro.android.util.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.logic.chat.VoicePlayer;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.util.CommonUtil;

import java.io.File;

final class VoicePlayClickListener implements View.OnClickListener { 
    private BroadcastChatActivity activity;
    private final MessageItem message;

    VoicePlayClickListener(BroadcastChatActivity activity, MessageItem message) {
    	this.activity = activity;
    	this.message = message;
    }

    public final void onClick(View v) {
        if (activity.selectMode) {
        	activity.toggleSelection(message);
        	activity.ensureAdapter();
        	((ChatMessageAdapter) activity.adapterRef.get()).notifyDataSetChanged();
        } else {
            // A matching id on a read message means a repeat tap on the current clip, so the
            // status and audio mode are left alone.
            if (activity.playingHolder.message != null && message.id == activity.playingHolder.message.id && message.read) {
                Logger.log("jun.zhao", "jun.zhao^^^^^ already playing no need to reset step!");
            } else {
            	activity.playingHolder.msgStatus = 0;
                // When earphoneMode is set, MODE_IN_CALL makes playback behave like call audio.
                if (activity.earphoneMode) {
                    ((AudioManager) activity.getSystemService("audio")).setMode(AudioManager.MODE_IN_CALL);
                }
            }

            if (!CommonUtil.isExternalStorageMounted()) {
                Toast.makeText(activity, R.string.chat_vol_nosdcard, Toast.LENGTH_SHORT).show();
            } else if (message.folder == null || "".equals(message.folder)) {
                Toast.makeText(activity, R.string.play_voice_exc, Toast.LENGTH_SHORT).show();
            } else if (message.text == null || !new File(message.text).exists()) {
                // For a missing file the toast depends on state: offline first, then retryCount 1
                // as still downloading, and otherwise not found.
                if (!GlobalState.networkConnected) {
                    Toast.makeText(activity, R.string.chat_not_intent_fall, Toast.LENGTH_SHORT).show();
                } else if (message.retryCount == 1) {
                    Toast.makeText(activity, R.string.chat_file_downloading, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, R.string.chat_voice_not_exist, Toast.LENGTH_SHORT).show();
                }
            } else {
                // The shared player is created the first time it is needed.
                if (GlobalState.mediaPlayer == null) {
                	GlobalState.mediaPlayer = new MediaPlayer();
                }
       
                VoicePlayer.getInstance(activity.getApplicationContext()).play(message);
				// An empty address is filled from the folder before the message is held as
				// playing.
				if(TextUtils.isEmpty(message.address))
					message.address = message.folder;
                activity.playingHolder.message = message;
            }
        }
    }
}
