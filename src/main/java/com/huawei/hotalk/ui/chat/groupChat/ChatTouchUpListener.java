/*
 * On each finger lift, posts message 1111 to the activity's indicator handler after a 100 ms
 * delay, so the page dots are redrawn.
 */
package com.huawei.hotalk.ui.chat.groupChat;

import android.view.MotionEvent;
import android.view.View;

final class ChatTouchUpListener implements View.OnTouchListener {
	private GroupChatActivity activity;
	
	ChatTouchUpListener(GroupChatActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction())
		{
			case MotionEvent.ACTION_UP:			
				// 抬起后刷新页面指示点
				activity.indicatorHandler.sendEmptyMessageDelayed(1111, 100);
				break;
		}

		// Returning false leaves the event unconsumed, so the view still handles the touch itself.
		return false;
	}
}
