/*
 * Opens the slide show activity for a message, passing its flags as slide_show_mid and its
 * encoding as slide_show_subject. When external storage is not mounted, it shows a toast instead.
 */
package com.huawei.hotalk.ui.chat.groupChat;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.solnora.R;
import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.ui.mms.SlideShowActivity;
import com.huawei.hotalk.util.CommonUtil;

final class SlideShowClickListener implements View.OnClickListener
{
	private GroupChatActivity activity;
	private final OutboxMessage message;
	
	SlideShowClickListener(GroupChatActivity activity, final OutboxMessage message) {
		this.activity = activity;
		this.message = message;
	}
	
	@Override
	public final void onClick(View v) {
		// Storage is checked first, so nothing is launched without it.
		if (!CommonUtil.isExternalStorageMounted()) {
			Toast.makeText(activity, R.string.chat_loc_nosdcard, Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent();
			intent.putExtra("slide_show_mid", message.flags);
			intent.putExtra("slide_show_subject", message.encoding);
			intent.setClass(activity, SlideShowActivity.class);
			activity.startActivity(intent);
		}
	}
}
