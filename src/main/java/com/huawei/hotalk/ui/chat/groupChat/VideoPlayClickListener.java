/*
 * Starts video playback for a message by placing it in VideoPlayActivity's static pendingMedia
 * field and then launching that activity.
 */
package com.huawei.hotalk.ui.chat.groupChat;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.solnora.R;
import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.ui.chat.VideoPlayActivity;
import com.huawei.hotalk.util.CommonUtil;

import java.io.File;

final class VideoPlayClickListener implements View.OnClickListener {
	private GroupChatActivity activity;
	private final OutboxMessage message;

	VideoPlayClickListener(GroupChatActivity activity, final OutboxMessage message) {
		this.activity = activity;
		this.message = message;
	}

	@Override
	public final void onClick(View v) {
		// Without mounted external storage, only a toast is shown.
		if (!CommonUtil.isExternalStorageMounted()) {
			Toast.makeText(activity, R.string.chat_vid_nosdcard, Toast.LENGTH_SHORT).show();
		} else if (((message.ext == null) || (!new File(message.ext).exists())) && ((message.sid == null) || (!message.sid.startsWith("content")))) {
		} else {
			// Reached when ext names an existing file or sid starts with "content"; otherwise the
			// click does nothing and shows no toast.
			VideoPlayActivity.pendingMedia = message;
			Intent intent = new Intent();
			intent.setClass(activity, VideoPlayActivity.class);
			activity.startActivity(intent);
		}
	}
}
