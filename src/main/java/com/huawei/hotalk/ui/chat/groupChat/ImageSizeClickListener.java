package com.huawei.hotalk.ui.chat.groupChat;

import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.TextView;

import com.solnora.R;
import com.huawei.hotalk.logic.model.OutboxMessage;

final class ImageSizeClickListener implements View.OnClickListener {
    private GroupChatActivity activity;
    private final OutboxMessage message;
    private final View view;

    ImageSizeClickListener(GroupChatActivity activity, OutboxMessage message, View view) {
        this.activity = activity;
        this.message = message;
        this.view = view;
    }

    @Override
    public final void onClick(View view) {
        // Only mode-2 messages with a file path are resized. All messages are resent whatever
        // their mode.
        if (this.message.mode == 2 && this.message.ext != null) {
            // Read only the image bounds to size the background text view
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(this.message.ext, options);
            // When the file cannot be decoded, outWidth and outHeight are -1, and the view keeps
            // its current size.
            int realW = options.outWidth;
            int realH = options.outHeight;
            if (realW > 0 && realH > 0) {
                TextView chat_bg_text = (TextView) this.view.findViewById(R.id.chat_bg_text);
                chat_bg_text.setWidth(realW);
                chat_bg_text.setHeight(realH);
            }
        }
        this.activity.resendMessage(this.message);
    }
}
