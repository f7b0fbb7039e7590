/*
 * Handles a tap on a picture message. In select mode it toggles the message's selection and
 * refreshes the list. Otherwise it needs mounted external storage and an existing file at the
 * message's peer path. It then blurs the screen and opens the photo viewer with a fade.
 */
package com.huawei.hotalk.ui.chat.broadcastChat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvitro.android.util.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.imageproc.FullScreenBlurring;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.ui.chat.PhotoView;
import com.huawei.hotalk.util.CommonUtil;

import java.io.File;

final class PictureClickListener implements View.OnClickListener {
    private BroadcastChatActivity activity;
    private final MessageItem message;
    private final TextView textView;

    PictureClickListener(BroadcastChatActivity activity, MessageItem message, TextView textView) {
        this.activity = activity;
	    this.message = message;
	    this.textView = textView;
    }

    public final void onClick(View v) {
        if (activity.selectMode) {
        	activity.toggleSelection(message);
        	activity.ensureAdapter();
        	((ChatMessageAdapter) activity.adapterRef.get()).notifyDataSetChanged();
        } else if (!CommonUtil.isExternalStorageMounted()) {
            Toast.makeText(activity, R.string.chat_pic_nosdcard, Toast.LENGTH_SHORT).show();
        }
	    else {
	        // The text view's click listener is cleared before opening, so later taps on it do
	        // nothing until it is set again.
	        this.textView.setOnClickListener(null);
            if (this.message.peer != null && new File(this.message.peer).exists()) {
            	FullScreenBlurring.blur(activity, 8);
                // The message reaches the viewer through this static field, because the intent
                // carries only an empty bundle.
                PhotoView.photoSource = this.message;
                Intent intent = new Intent();
                intent.setClass(activity, PhotoView.class);
                intent.putExtras(new Bundle());
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	        } else {
	            // A null or missing file is only logged, and the user sees nothing.
	            Logger.log("BroadcastChatActivity", "getPicView -- there is no thumbnail!");
	        }
	    }
    }
}
