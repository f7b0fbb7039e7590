/*
 * Click handler that opens a full-screen photo view for a message. After an 800 ms debounce it
 * checks external storage, then blurs the activity, hands the message to PhotoView through the
 * static photoSource field, and starts PhotoView with a fade transition.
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
import com.huawei.hotalk.util.CommonUtil;

import java.io.File;

final class PicturePreviewListener implements View.OnClickListener {
    private GroupChatActivity activity;
    private final OutboxMessage message;

    PicturePreviewListener(GroupChatActivity groupChatActivity, OutboxMessage message) {
        this.activity = groupChatActivity;
        this.message = message;
    }

    @Override
    public final void onClick(View view) {
        // lastClickTime is shared on the activity and also read by MessageLongClickListener; a
        // click within 800 ms of it is ignored and does not move the timer.
        if (System.currentTimeMillis() - this.activity.lastClickTime >= 800) {
            this.activity.lastClickTime = System.currentTimeMillis();
            if (!CommonUtil.isExternalStorageMounted()) {
                Toast.makeText(this.activity, R.string.chat_pic_nosdcard, Toast.LENGTH_SHORT).show();
            } else if ((this.message.ext != null && new File(this.message.ext).exists()) || (this.message.sid != null && this.message.sid.startsWith("content"))) {
                FullScreenBlurring.blur(this.activity, 8);
                // photoSource is set before startActivity because the intent's bundle is empty and
                // carries no message.
                PhotoView.photoSource = this.message;
                Intent intent = new Intent();
                intent.setClass(this.activity, PhotoView.class);
                intent.putExtras(new Bundle());
                this.activity.startActivity(intent);
                this.activity.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            } else {
                Logger.log("GroupChatActivity", "getPicView -- there is no thumbnail!");
            }
        }
    }
}
