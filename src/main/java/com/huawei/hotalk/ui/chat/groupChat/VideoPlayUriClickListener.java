/*
 * Starts video playback for a tapped message when storage is mounted and its sid is either an
 * existing file or a string starting with "content". Otherwise it shows a toast about missing
 * storage or missing media.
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

final class VideoPlayUriClickListener implements View.OnClickListener {
    private final OutboxMessage message;
    private GroupChatActivity activity;
    VideoPlayUriClickListener(GroupChatActivity activity, OutboxMessage message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void onClick(View v) {
        if (CommonUtil.isExternalStorageMounted() && message.sid != null 
                && (new File(message.sid).exists() || message.sid.startsWith("content"))) {
            // The message is handed over through the static pendingMedia field, so it must be set
            // before startActivity for VideoPlayActivity to find it.
            VideoPlayActivity.pendingMedia = message;
            Intent intent = new Intent();
            intent.setClass(activity ,VideoPlayActivity.class);
            activity.startActivity(intent);
        } else if(!CommonUtil.isExternalStorageMounted()) {
            Toast.makeText(activity, R.string.chat_vid_nosdcard, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, R.string.chat_voice_not_exist, Toast.LENGTH_SHORT).show();
        }
    }
}
