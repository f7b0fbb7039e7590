/*
 * Dialog click handler that attaches a recorded voice clip: on any button it shows the clip size
 * in kilobytes, points the attachment and player paths at the activity's voicePath, sets message
 * type 3 and shows the attachment with the sound icon.
 */
package com.huawei.hotalk.ui.message;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.widget.TextView;

import com.solnora.R;

import java.text.DecimalFormat;

final class ImageSizeDialogListener implements DialogInterface.OnClickListener {
	private NewMessageHandler holder;
	private final TextView sizeView;
	private final DecimalFormat formatter;
	private final float sizeKb;
	private final String filePath;

	ImageSizeDialogListener(NewMessageHandler newMessageHandler, TextView textView, DecimalFormat decimalFormat, float sizeKb, String filePath) {
		holder = newMessageHandler;
		sizeView = textView;
		formatter = decimalFormat;
		this.sizeKb = sizeKb;
		this.filePath = filePath;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int which) {
		// The size goes through the given DecimalFormat and gets a KB suffix, e.g. 12.5 with a
		// pattern such as 0.0 shows "12.5KB".
		sizeView.setText(new StringBuilder(String.valueOf(formatter.format(sizeKb))).append("KB").toString());
		holder.activity.attachUrl = holder.activity.voicePath;
		holder.activity.playerPath = holder.activity.voicePath;
		Resources resources = holder.activity.getResources();
		// Type 3 is the value VoiceButtonTouchListener checks before it reacts to touches on the
		// preview.
		holder.activity.messageType = 3;
		holder.activity.showAttachment(filePath, BitmapFactory.decodeResource(resources, R.drawable.fumeiti_sound));
	}
}
