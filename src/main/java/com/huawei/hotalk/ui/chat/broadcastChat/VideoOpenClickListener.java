/*
 * In selection mode, a tap toggles selection and redraws. Otherwise it checks storage and the
 * video source, then opens VideoPlayActivity. The message reaches that activity through the static
 * pendingMedia field, not through the intent, so the field is set before startActivity.
 */
package com.huawei.hotalk.ui.chat.broadcastChat;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.solnora.R;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.ui.chat.VideoPlayActivity;
import com.huawei.hotalk.util.CommonUtil;

import java.io.File;

final class VideoOpenClickListener implements View.OnClickListener {

	VideoOpenClickListener(BroadcastChatActivity activity, MessageItem message) {
		super();
		this.activity = activity;
		this.message = message;
	}
	
	public final void onClick(View v) {
		if (activity.selectMode) {
			activity.toggleSelection(message);
			activity.ensureAdapter();
			((ChatMessageAdapter) activity.adapterRef.get()).notifyDataSetChanged();
			return;
		}

		if (!CommonUtil.isExternalStorageMounted()) {
			Toast.makeText(activity, R.string.chat_vid_nosdcard, Toast.LENGTH_SHORT).show();
			return;
		}

		// Rejects a null path, and any path that is neither an existing file nor a string starting
		// with content; content strings are accepted without checking that they resolve.
		if (message.text == null || 
			(!(new File(message.text)).exists() && !message.text.startsWith("content")))
		{
			Toast.makeText(activity, R.string.chat_voice_not_exist, Toast.LENGTH_SHORT).show();
			return;
		}
		
		VideoPlayActivity.pendingMedia = message;
		Intent intent = new Intent();
		intent.setClass(activity, VideoPlayActivity.class);
		activity.startActivity(intent);
	}

	private BroadcastChatActivity activity;
	private final MessageItem message;
	
}
