/*
 * Shows a chat photo in PhotoView or, in select mode, toggles it in the selection. A tap first
 * passes an 800 ms debounce on activity.lastPhotoClickTime, a field the image listener also uses.
 * It is then sorted by select mode, external storage and whether a source exists.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.lorvitro.android.util.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.imageproc.FullScreenBlurring;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.ui.chat.PhotoView;
import com.huawei.hotalk.util.CommonUtil;

import java.io.File;

final class PhotoClickListener implements View.OnClickListener {
    private SingleChatActivity activity;
    private final MessageItem  message;

    PhotoClickListener(SingleChatActivity singleChatActivity, MessageItem item) {
        activity = singleChatActivity;
        message = item;
    }

    @Override
    public final void onClick(View v) {
        // The stamp moves only on accepted taps. After an accepted tap at 2000 ms, a tap at 2700
        // ms is ignored and one at 2850 ms opens the photo.
        if (System.currentTimeMillis() - activity.lastPhotoClickTime < 800) {
            return;
        }
        activity.lastPhotoClickTime = System.currentTimeMillis();
        if (activity.deleteMode) {
            if (activity.selectedItems.containsKey(message.dateMillis)) {
                activity.selectedItems.remove(message.dateMillis);
            } else {
                activity.selectedItems.put(message.dateMillis, message);
            }
            activity.updateSelection();
            ((ChatMessageAdapter) activity.adapterRef.get()).notifyDataSetChanged();
        } else if (!CommonUtil.isExternalStorageMounted()) {
            Toast.makeText(activity, R.string.chat_pic_nosdcard,
                    Toast.LENGTH_SHORT).show();
        } else if (message.peer != null && new File(message.peer).exists() || message.text != null && message.text.startsWith("content")) {
            // The screen is blurred before PhotoView starts. The message is handed over in the
            // static photoSource field, since the intent carries only an empty bundle.
            FullScreenBlurring.blur(activity, 8);
            PhotoView.photoSource = message;
            Intent intent = new Intent();
            intent.setClass(activity, PhotoView.class);
            intent.putExtras(new Bundle());
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        } else {
            Logger.debug("SingleChatActivity", "getPicView -- there is no thumbnail!");
        }
    }
}
