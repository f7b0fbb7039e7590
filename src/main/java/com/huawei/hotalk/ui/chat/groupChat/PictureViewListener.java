/*
 * Click handler that debounces clicks by 800 ms, warns when external storage is missing, and opens
 * PhotoView for a message whose image is a local file or a content sid. When neither is there and
 * channel is 5, it sets channel to 1, stores the message through ChatManager, refreshes the
 * activity's messages and notifies the adapter.
 */
package com.huawei.hotalk.ui.chat.groupChat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.lorvitro.android.util.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.imageproc.FullScreenBlurring;
import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.ui.chat.PhotoView;
import com.huawei.hotalk.logic.broadcast.ChatManager;
import com.huawei.hotalk.util.CommonUtil;

import java.io.File;

final class PictureViewListener implements View.OnClickListener {
    private GroupChatActivity activity;
    private final OutboxMessage message;

    PictureViewListener(GroupChatActivity activity, OutboxMessage message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void onClick(View v) {
        if (System.currentTimeMillis() - this.activity.lastClickTime >= 800) {
            // The timestamp is updated before the storage check, so even a click that only shows
            // the toast starts a new 800 ms window.
            this.activity.lastClickTime = System.currentTimeMillis();
            if (!CommonUtil.isExternalStorageMounted()) {
                Toast.makeText(this.activity, R.string.chat_pic_nosdcard, Toast.LENGTH_SHORT).show();
            } else if ((this.message.ext != null && new File(this.message.ext).exists()) || (this.message.sid != null && this.message.sid.startsWith("content"))) {
                FullScreenBlurring.blur(this.activity, 8);
                // PhotoView reads the message from the static photoSource, so it is assigned
                // before the activity starts.
                PhotoView.photoSource = this.message;
                Intent intent = new Intent();
                intent.setClass(this.activity, PhotoView.class);
                intent.putExtras(new Bundle());
                this.activity.startActivity(intent);
                this.activity.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            }
            else {
                Logger.log("GroupChatActivity", "getPicView -- there is no thumbnail!");
                // Only channel 5 is rewritten; after the rewrite, later clicks on this message
                // only log unless its channel becomes 5 again.
                if (5 == this.message.channel) {
                    this.message.channel = 1;
                    ChatManager.getInstance(this.activity.getApplicationContext()).updateConversation(this.message);
                    this.activity.refreshMessages();
                    this.activity.adapterRef.get().notifyDataSetChanged();
                }
            }
        }
    }
}
