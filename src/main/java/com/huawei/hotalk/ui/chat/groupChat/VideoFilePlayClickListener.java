/*
 * Plays the video of one group outbox message. If external storage is mounted and the file at
 * message.sid exists, the message is handed to VideoPlayActivity through its static pendingMedia
 * field and that screen is started. Otherwise a short toast says whether the storage or the file
 * is missing.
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

final class VideoFilePlayClickListener implements View.OnClickListener {
    
    /** The message. */
    private final OutboxMessage message;
    
    /** The activity. */
    private GroupChatActivity activity;
    
    /**
     * Instantiates a new video play click listener.
     *
     * @param activity the activity
     * @param message the message
     */
    VideoFilePlayClickListener(GroupChatActivity activity, OutboxMessage message) {
        this.activity = activity;
        this.message = message;
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public final void onClick(View v) {
        // Mount state is checked again in the else branch, so an unmounted card shows the
        // no-SD-card toast even when sid is null.
        if (CommonUtil.isExternalStorageMounted() && message.sid != null && new File(message.sid).exists()) {
            // The intent carries no extras, so the message reaches the player only through this
            // static field.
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
