/*
 * Plays a video or voice message in VideoPlayActivity, or toggles its selection in select mode.
 * Outside select mode it stops the player and then needs external storage and a playable source.
 * The message is handed over through the static VideoPlayActivity.pendingMedia field, not through
 * the intent.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.solnora.R;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.ui.chat.VideoPlayActivity;
import com.huawei.hotalk.util.CommonUtil;

import java.io.File;

final class VideoClickListener implements View.OnClickListener {
    private SingleChatActivity activity;
    private final MessageItem  message;

    VideoClickListener(SingleChatActivity singleChatActivity, MessageItem item) {
        activity = singleChatActivity;
        message = item;
    }

    @Override
    public final void onClick(View v) {
        if (activity.deleteMode) {
            // Selection is keyed by dateMillis, so a second tap on a selected item removes it.
            if (activity.selectedItems.containsKey(message.dateMillis)) {
                activity.selectedItems.remove(message.dateMillis);
            } else {
                activity.selectedItems.put(message.dateMillis, message);
            }
            activity.updateSelection();
            ((ChatMessageAdapter) activity.adapterRef.get()).notifyDataSetChanged();
            return;
        }
        // Any voice playback stops on every click outside select mode, before storage is checked.
        SingleChatActivity.stopPlayer();
        if (!CommonUtil.isExternalStorageMounted()) {
            Toast.makeText(activity, R.string.chat_vid_nosdcard, Toast.LENGTH_SHORT).show();
        } else if (message.type == 1) {
            if (message.text != null && (new File(message.text).exists() || message.text.startsWith("content"))) {
                VideoPlayActivity.pendingMedia = message;
                Intent intent = new Intent();
                intent.setClass(activity, VideoPlayActivity.class);
                activity.startActivity(intent);
            } else {
                Toast.makeText(activity, R.string.chat_voice_not_exist,   Toast.LENGTH_SHORT).show();
            }
        } else if (CommonUtil.hasMessageUri(message) || message.text != null && message.text.startsWith("content")) {
            VideoPlayActivity.pendingMedia = message;
            Intent intent = new Intent();
            intent.setClass(activity, VideoPlayActivity.class);
            activity.startActivity(intent);
        } else {
            Toast.makeText(activity, R.string.chat_voice_not_exist, Toast.LENGTH_SHORT).show();
        }
    }
}
