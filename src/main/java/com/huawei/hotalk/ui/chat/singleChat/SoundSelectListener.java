/*
 * Confirms a chosen sound attachment in the compose area. It shows the size, switches the activity
 * to voice media and previews the sound icon for the file. It then stores the message as
 * pendingMessage, with the chat_sound label as its thumb.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.widget.TextView;

import com.solnora.R;
import com.huawei.hotalk.logic.model.MessageItem;

import java.text.DecimalFormat;

final class SoundSelectListener implements DialogInterface.OnClickListener {
    private ChatMessageHandler handler;
    private final DecimalFormat format;
    private final MessageItem   message;
    /**
     * This field is filled from the constructor's durationLabel argument but is passed to
     * previewImage as the path.
     */
    private final String        path;
    private final float         sizeKb;
    private final TextView      sizeText;

    SoundSelectListener(ChatMessageHandler handler2, TextView textView, DecimalFormat decimalFormat, float f,
            String durationLabel, MessageItem item) {
        handler = handler2;
        sizeText = textView;
        format = decimalFormat;
        sizeKb = f;
        path = durationLabel;
        message = item;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int whichButton) {
        // The size is formatted by the supplied DecimalFormat and followed by KB with no space.
        sizeText.setText(new StringBuilder(String.valueOf(format.format((double) sizeKb))).append("KB").toString());
        Resources resources = handler.activity.getResources();
        SingleChatActivity.setVoiceMediaType(handler.activity);
        SingleChatActivity.previewImage(handler.activity, path,
                BitmapFactory.decodeResource(resources, R.drawable.fumeiti_sound));
        handler.activity.pendingMessage = message;
		// thumb is set on the object just stored, so the caller's MessageItem changes too.
		handler.activity.pendingMessage.thumb = handler.activity.getString(R.string.chat_sound);
    }
}
