/*
 * When the keyboard's send action fires on non-blank text, builds an outbox message for the group
 * with CommonUtil.createSmsMessage, sends it through the activity, clears the box and hides the
 * keyboard.
 */
package com.huawei.hotalk.ui.chat.groupChat;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.util.CommonUtil;

final class SendOnEditorActionListener implements TextView.OnEditorActionListener {
	private GroupChatActivity activity;

	SendOnEditorActionListener(GroupChatActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		// True for blank text, which consumes the action without sending, and for a sent message.
		// Any other non-blank action returns false.
		boolean handled = true;
		
		String text = view.getText().toString();
		
		// Whitespace-only text counts as blank; text that is sent keeps its surrounding spaces,
		// because only this check trims.
		if (!"".equals(text.trim())) {
			
			// 点击软键盘发送按钮触发发送操作
			switch (actionId) {
			case EditorInfo.IME_ACTION_SEND:
				// The timestamp is taken when sending, and the group address and name come from
				// the activity.
				OutboxMessage msg = CommonUtil.createSmsMessage(1, 1,
						1, text, System.currentTimeMillis(), null, null, null, activity.groupAddress,
						activity.groupName);
				
				activity.sendMessage(msg);
				view.setText("");

				activity.hideSoftKeyboard(false, false);
				handled = true;
				break;
			default:
				handled = false;
			}
		}
		
		return handled;
	}
}
